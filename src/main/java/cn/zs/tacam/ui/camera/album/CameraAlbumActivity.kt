/*
 * Shows the camera album inside a CameraActivity. onCreate sets the layout, then replaces the
 * contents of viewFragmentContainer with a new CameraAlbumFragment.
 */
package cn.zs.tacam.ui.camera.album

import android.os.Bundle
import app.ui.main.pages.camera.album.CameraAlbumFragment
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.CameraActivity

class CameraAlbumActivity : CameraActivity() {

    private var albumFragment: CameraAlbumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera_album2)
        // A fresh fragment is created and swapped in on every onCreate, including after
        // recreation.
        albumFragment = CameraAlbumFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.viewFragmentContainer, albumFragment!!)
            .commit()
    }

    override fun onSetup() {

    }
}
