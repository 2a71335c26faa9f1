/*
 * Shows a fixed version string and answers a tap on the clear-cache row with a success toast;
 * initViews looks up both views in the layout named by getLayoutId.
 */
package app.player.ui.home

import android.view.View
import android.widget.TextView
import app.ui.image.base.BaseFragment
import app.ui.image.showViewToast
import cn.zs.tacam.R

class AboutFragment : BaseFragment() {
    private fun onCleanCacheClick(view: View) {
        view.showViewToast(R.string.success_clean_cache)
    }
    override fun initViews() {
        super.initViews()
        view!!.findViewById<TextView>(R.id.viewVersion).text = "1.0.1.20230307"
        view!!.findViewById<TextView>(R.id.viewActionClearCache).setOnClickListener { onCleanCacheClick(it) }
    }
    override fun getLayoutId(): Int {
        return R.layout.frg_about
    }
}
