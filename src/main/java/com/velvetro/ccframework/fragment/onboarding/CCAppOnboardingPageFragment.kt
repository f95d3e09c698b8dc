/*
 * Loads each onboarding page image through the host's API content provider, and does nothing when
 * the context is not a CCHostActivity.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.content.Context
import android.widget.ImageView
import com.velvetro.acframework.fragment.ACTutorialPageFragment
import com.velvetro.ccframework.CCHostActivity

class CCAppOnboardingPageFragment: ACTutorialPageFragment()
{
	override fun setDrawable( ctx: Context, res: String, iv: ImageView)
	{
		(ctx as? CCHostActivity)?.apiContentProvider?.setApiDrawable( res, iv )
	}
}
