/*
 * Main host screen: it hands the framework this app's ViewFactory, opens a tile menu as the root
 * fragment and reports a fixed version name.
 */
package info.selfcare.northpointpeds

import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu

class HostActivity : CCHostActivity() {

    companion object {
        private const val TAG = "HostActivity"
    }

    override fun createViewFactory(): ACViewFactory {
        return ViewFactory(this)
    }

    override fun showInitialFragment() {
        showFragmentRoot(CCFragTileMenu())
    }

    override fun getVersionName(): String {
        return "5.0.3"
    }
}
