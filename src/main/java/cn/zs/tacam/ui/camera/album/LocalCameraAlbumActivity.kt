/*
 * Shows the local camera album in a BaseActivity. onCreate sets the layout, then replaces the
 * contents of viewLocalFragmentContainer with a new LocalCameraAlbumFragment.
 */
package cn.zs.tacam.ui.camera.album

import android.os.Bundle
import app.ui.main.pages.camera.album.LocalCameraAlbumFragment
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity

class LocalCameraAlbumActivity : BaseActivity() {

    private var albumFragment: LocalCameraAlbumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera_album)
        // Each onCreate, including after recreation, makes a new fragment that replaces whatever
        // the container held.
        albumFragment = LocalCameraAlbumFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.viewLocalFragmentContainer, albumFragment!!)
            .commit()
    }

    override fun onSetup() {

    }
}
