package cn.zs.tacam.ui.setting

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity

/**
 * The privacy page: a toolbar whose back arrow closes it, and the privacy text.
 */
class PermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        // The toolbar's back arrow is the only control; it just closes the page.
        findViewById<Toolbar>(R.id.viewToolbar).setNavigationOnClickListener { finish() }
    }
}
