/*
 * Drives a live camera through the active Case from CaseManager. onCreate builds the player view
 * and wires the buttons. In a coroutine it then starts camera events and reads the work mode, SD
 * card and recording state, and showState draws them. Shutter, mode and camera actions run as
 * MainScope coroutines that call the case and then redraw. Case and player callbacks update the
 * labels through runOnUiThread or the scope. onResume and onPause start and stop the heartbeat and
 * the live view, and onDestroy unbinds events, cancels the scope, releases the player and
 * disconnects the service.
 */
package cn.zs.tacam.ui.camera

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.image.isVisible
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.album.CameraAlbumActivity
import cn.zs.tacam.ui.setting.SettingActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import m.mifan.acase.core.CAMERA_ID_FRONT
import m.mifan.acase.core.CAMERA_ID_REAR
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.WorkMode

/**
 * The camera control screen: live view, record and photo, work mode, front/rear camera, SD-card and
 * recording state, each through the active case. AppService keeps the camera alive while the screen
 * is shown; CameraActivity closes it when the camera's Wi-Fi is lost.
 */
class ControlActivity : CameraActivity(), Case.Event, LiveViewPlayer.PlayerEvent {

    private val scope = MainScope()
    /**
     * Read on every use, so each call goes to whichever case is active at that moment.
     */
    private val case: Case get() = CaseManager.getActiveCase()
    private var playerDelegate: LiveViewPlayer.Delegate? = null

    /** The mode the shutter works in: read from the camera once, then the one the user set. */
    private var workMode: WorkMode = case.currentWorkMode
    /**
     * Set only from case.isRecording(), after start-up, after a shutter tap and on a refresh
     * event, so it follows what the camera reports.
     */
    private var recording = false
    /**
     * Starts at the front camera and flips only when switchCamera succeeds.
     */
    private var cameraId = CAMERA_ID_FRONT

    private lateinit var viewShutter: Button
    private lateinit var viewWorkMode: Button
    private lateinit var viewLiveState: TextView
    private lateinit var viewRecordState: TextView
    private lateinit var viewSdcardState: TextView
    private lateinit var viewShutterResult: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        // HomeActivity shows the device list again when this screen was opened from it.
        if (intent.getBooleanExtra("isBackDeviceList", false)) {
            setResult(172)
        }
        viewShutter = findViewById(R.id.viewShutter)
        viewWorkMode = findViewById(R.id.viewWorkMode)
        viewLiveState = findViewById(R.id.viewLiveState)
        viewRecordState = findViewById(R.id.viewRecordState)
        viewSdcardState = findViewById(R.id.viewSdcardState)
        viewShutterResult = findViewById(R.id.viewShutterResult)

        // The player view goes in at index 0 so the layout's other children stay above it; if the
        // delegate or its view is null, no live view is added.
        playerDelegate = case.createPlayerDelegate()
        playerDelegate?.getPlayerView(this, this)?.let {
            findViewById<FrameLayout>(R.id.viewLiveContainer).addView(
                it, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }

        viewShutter.setOnClickListener { onShutterClick() }
        viewWorkMode.setOnClickListener { showWorkModes() }
        findViewById<Button>(R.id.viewSwitchCamera).apply {
            // The switch button shows only when the case reports more than one camera.
            isVisible = case.camNUm > 1
            setOnClickListener { switchCamera() }
        }
        findViewById<Button>(R.id.viewAlbum).setOnClickListener {
            startActivity(Intent(this, CameraAlbumActivity::class.java))
        }
        findViewById<Button>(R.id.viewSetting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }

        case.bindEvent(this)
        // Paired with disConnectService in onDestroy.
        App.sInstance.connectService()
        scope.launch {
            case.startCameraEvent()
            // A null device state leaves workMode as read at construction and the SD label as the
            // layout sets it.
            case.getDeviceWorkState()?.let {
                workMode = it.workMode
                viewSdcardState.setText(if (it.hasSdcard) R.string.control_sdcard_in else R.string.control_sdcard_out)
            }
            // The state shows once the camera has told it.
            recording = case.isRecording()
            showState()
        }
    }

    override fun onResume() {
        super.onResume()
        // The heartbeat runs only while the screen is in front; onPause pauses it.
        App.sInstance.startSendHeart()
        // Uses workMode as it is at resume time, which is still the construction value if the
        // start-up coroutine has not yet read the device state.
        scope.launch { playerDelegate?.play(workMode.value, false) }
    }

    override fun onPause() {
        super.onPause()
        App.sInstance.pauseSendHeart()
        scope.launch { playerDelegate?.stop(false) }
    }

    override fun onDestroy() {
        // Captured once, so the unbind and the later stop go to the same case.
        val active = case
        active.unBindEvent()
        // The event socket is closed after the screen's own work is cancelled.
        GlobalScope.launch { active.stopCameraEvent() }
        scope.cancel()
        playerDelegate?.release()
        App.sInstance.disConnectService()
        super.onDestroy()
    }

    /**
     * Mode keys at or above CASE_MODE_PHOTO count as photo, and all lower keys count as video.
     */
    private fun isPhotoMode(key: Int) = key >= CASE_MODE_PHOTO

    private fun showState() {
        viewWorkMode.setText(if (isPhotoMode(workMode.key)) R.string.control_mode_photo else R.string.control_mode_video)
        viewRecordState.setText(if (recording) R.string.control_recording else R.string.control_not_recording)
        viewShutter.isActivated = recording
        // Photo mode always shows capture; in video mode the label reads stop while recording and
        // record otherwise.
        viewShutter.setText(
            when {
                isPhotoMode(workMode.key) -> R.string.control_capture
                recording -> R.string.control_stop
                else -> R.string.control_record
            }
        )
    }

    private fun onShutterClick() {
        // The mode is fixed at tap time, so a mode change made during the request does not alter
        // this shot.
        val mode = workMode
        scope.launch {
            loadingDialog.showLoading(true)
            if (isPhotoMode(mode.key)) {
                // The result is reported through onShutterResult in the same way a camera event
                // reports it.
                onShutterResult(mode.value, true, case.capture(mode, true))
            } else {
                // Requests a start when not recording and a stop when recording; recording is then
                // re-read from the camera rather than assumed.
                val work = !recording
                onShutterResult(mode.value, work, case.record(mode, work))
                recording = case.isRecording()
            }
            loadingDialog.showLoading(false)
            showState()
        }
    }

    private fun showWorkModes() {
        // Names keep the list's order, so the tapped index maps straight back to its WorkMode;
        // each name is only photo or video, so two modes of one kind look alike.
        val modes = case.getWorkModeList()
        val names = modes.map {
            getString(if (isPhotoMode(it.key)) R.string.control_mode_photo else R.string.control_mode_video)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.control_work_mode)
            .setItems(names.toTypedArray()) { _, which -> setWorkMode(modes[which]) }
            .show()
    }

    private fun setWorkMode(mode: WorkMode) {
        scope.launch {
            loadingDialog.showLoading(true)
            val success = case.setWorkMode(mode).success
            loadingDialog.showLoading(false)
            // On failure, workMode and the labels stay unchanged and the refusal shows in the
            // shutter result line.
            if (success) {
                workMode = mode
                showState()
            } else {
                viewShutterResult.text = getString(R.string.control_shutter_refused, getString(R.string.control_work_mode))
            }
        }
    }

    private fun switchCamera() {
        // Toggles between the two IDs; cameraId changes only if the case accepts the switch.
        val next = if (cameraId == CAMERA_ID_FRONT) CAMERA_ID_REAR else CAMERA_ID_FRONT
        scope.launch {
            if (case.switchCamera(next)) {
                cameraId = next
                // The other camera has its own live URL.
                playerDelegate?.stop(true)
                playerDelegate?.play(workMode.value, true)
            }
        }
    }

    // Case.Event: may arrive on the camera's event thread.

    override fun onNeedRefreshStatus() {
        scope.launch {
            // Runs in the main scope, so showState touches the views on the main thread.
            recording = case.isRecording()
            showState()
        }
    }

    override fun onSdCardStatusChange(inserted: Boolean) {
        // The case state is updated on the calling thread; only the label change moves to the UI
        // thread.
        case.changeSDCardState(inserted)
        runOnUiThread {
            viewSdcardState.setText(if (inserted) R.string.control_sdcard_in else R.string.control_sdcard_out)
        }
    }

    override fun onShutterResult(mode: String, work: Boolean, success: Boolean) {
        val action = getString(
            when {
                // Maps the mode string back to a key through the case so the same photo test as
                // showState applies; for video, work picks record or stop.
                isPhotoMode(case.workModeToCaseMode(mode)) -> R.string.control_capture
                work -> R.string.control_record
                else -> R.string.control_stop
            }
        )
        runOnUiThread {
            viewShutterResult.text =
                getString(if (success) R.string.control_shutter_done else R.string.control_shutter_refused, action)
        }
    }

    override fun onResolutionChange(resolution: String, mode: Int) {
        // The screen shows no resolution.
    }

    // LiveViewPlayer.PlayerEvent

    override fun onPlayerStateChanged(playing: Boolean) {
        runOnUiThread {
            viewLiveState.setText(if (playing) R.string.control_live_playing else R.string.control_live_stopped)
        }
    }

    override fun onPlayerError(message: String) {
        runOnUiThread { viewLiveState.text = getString(R.string.control_live_error, message) }
    }
}
