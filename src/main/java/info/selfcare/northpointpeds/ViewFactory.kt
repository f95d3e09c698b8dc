/*
 * Chooses the fragment for a show-view action. List menus whose menu iid is 2 get
 * ExpressCareFragmentHack, carrying that menu and the action. The ExpressCareFragment name gets
 * that fragment. Everything else goes to CCViewFactory.
 */
package info.selfcare.northpointpeds

import android.util.Log

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCViewFactory
import com.info.android.MD4KIDS.view.ExpressCareFragment
import com.info.android.MD4KIDS.view.ExpressCareFragmentHack

class ViewFactory(host: HostActivity) : CCViewFactory(host) {

    companion object {
        private const val TAG = "ViewFactory"

        private const val CUSTOM_EXPRESSCARE_FRAGMENT_IID = 2
    }

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        // A null view name is logged and replaced by an empty string before matching.
        val viewName: String = action.view ?: run {
            Log.e(TAG, "getView(): viewName was null!!!")
            ""
        }

        return when (viewName) {
            "CCListMenu" -> {
                val menu = ccHost.apiContentProvider?.getApiMenu(action.resource)
                // A null provider or menu gives a null iid, which goes to the parent factory.
                when (menu?.iid) {
                    CUSTOM_EXPRESSCARE_FRAGMENT_IID -> ExpressCareFragmentHack().apply { this.menu = menu; showViewAction = action }
                    else -> super.getView(action)
                }
            }
            ExpressCareFragment.CC_NAME -> ExpressCareFragment().apply { showViewAction = action }
            else -> super.getView(action)
        }
    }
}
