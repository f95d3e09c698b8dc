/*
 * Builds the navigation drawer's view from an ACNav: a logo, the app name with its version, and a
 * list of cells backed by ACDrawerAdapter. setNav has to run before onCreateView, because the view
 * reads nav only while it is being built. host is taken from the attaching activity in onAttach.
 * Tapping a cell runs its action through the host and closes the drawer. A leftward swipe of more
 * than 80 pixels on the menu or on the list also closes it.
 */
package com.velvetro.acframework.nav

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACDrawerAdapter
import com.velvetro.acframework.data.ACNav

class ACDrawerFragment : Fragment() {

    private var nav: ACNav? = null
    internal var host: ACHostActivity? = null
    private var menu: ViewGroup? = null
    /**
     * The menu and the list each keep their own start point, recorded on ACTION_DOWN and compared
     * on ACTION_UP.
     */
    private var listDragStartX: Float = 0.toFloat()
    private var menuDragStartX: Float = 0.toFloat()
    private var adapter: ACDrawerAdapter? = null

    companion object {
        private val TAG = "ACDrawerFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val inflatedView = inflater.inflate(R.layout.ac_frag_drawer, container, false)

        val logo = inflatedView.findViewById<ImageView>(R.id.logo_main)
        var logoFile = nav?.logo ?: ""
        host?.let { h ->
            setDrawable(h, buildFilePath(h, "config/img", logoFile), logo)
        }

        // This default is shown when the package info can't be read; any exception from the lookup
        // is swallowed so the drawer is still built.
        var versionName = "0.0"
        val version = inflatedView.findViewById<TextView>(R.id.version)
        try {
            val pkg = host?.packageName
            val pm = host?.packageManager
            val pInfo = if (pkg != null && pm != null) pm.getPackageInfo(pkg, 0) else null
            versionName = pInfo?.versionName ?: versionName
        } catch (e: Exception) {

        }
        version.text = host?.getString(R.string.app_name) + "\nVersion " + versionName

        adapter = ACDrawerAdapter(inflater)
        // Positions in the list are the positions later passed to getACActionElement when a cell
        // is clicked.
        adapter!!.list = nav?.cells

        menu = inflatedView.findViewById<ViewGroup>(R.id.menu)
        menu?.let { m ->
            // swiping left on the menu closes the drawer
            m.setOnTouchListener { _, event ->
                val x = event.getAxisValue(0)
                // x is the AXIS_X value; pressing at 300 and releasing at 200 gives deltaX -100,
                // which is below -80 and hides the drawer.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    menuDragStartX = x
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val deltaX = x - menuDragStartX
                    if (deltaX < -80) {
                        host?.hideDrawer()
                    }
                }
                // Returning true claims the whole gesture, which is what lets the menu receive the
                // ACTION_UP that follows its ACTION_DOWN.
                return@setOnTouchListener true
            }
        }

        val menuList = inflatedView.findViewById<ListView>(R.id.menu_list)
        menuList.adapter = adapter
        menuList.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, pos, id ->
            val ae = adapter?.getACActionElement(pos)

            host?.let { h ->
                if (ae != null) {
                    val type = ae?.action?.type
                    if (type != null) {
                        Log.i(TAG, type)
                    }
                    // Every type other than shareApplication or sendEmail (matched ignoring case,
                    // with a null type matching neither) moves the highlight to the tapped
                    // position before the action runs.
                    if (!type.equals("shareApplication", true) && !type.equals("sendEmail", true)) {
                        h.highlightNavigationPos(pos)
                    }
                    ae.getAction(h).execute()
                }
            }

            // The drawer closes after every tap, even when no element or no host was found.
            hideDrawer()
        }

        menuList.setOnTouchListener { _, event ->
            val x = event.getAxisValue(0)
            if (event.action == MotionEvent.ACTION_DOWN) {
                listDragStartX = x
            } else if (event.action == MotionEvent.ACTION_UP) {
                val deltaX = x - listDragStartX
                if (deltaX < -80) {
                    host?.hideDrawer()
                }
            }
            // Returning false lets the ListView handle each event too, so scrolling and item
            // clicks still work while the swipe is tracked here.
            return@setOnTouchListener false
        }

        return inflatedView
    }

    /**
     * Both onAttach overloads set host only when the activity is an ACHostActivity; otherwise host
     * stays null and every host call in this fragment does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        var a = getActivity()
        if(a is ACHostActivity) {
            this.host = a
        }
        Log.d(TAG, "onAttach()::")
    }

    /**
     * This overload takes an Activity and does the same host lookup as the Context version.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        var a = getActivity()
        if(a is ACHostActivity) {
            this.host = a
        }
        Log.d(TAG, "onAttach()::")
    }

    fun toggleDrawer() {
        host?.toggleDrawer()
    }

    fun hideDrawer() {
        host?.hideDrawer()
    }

    fun showDrawer() {
        host?.showDrawer()
    }

    /**
     * Only stores the nav; a call made after onCreateView does not rebuild the logo, version or
     * list.
     */
    fun setNav(nav: ACNav) {
        this.nav = nav
    }

    /**
     * Only sets the adapter's selected position; adapter is null until onCreateView has run, so
     * earlier calls are dropped.
     */
    fun highlight(pos: Int) {
        adapter?.selected = pos
    }

}
