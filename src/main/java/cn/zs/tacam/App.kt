/*
 * Application that is also a ViewModelStoreOwner, so ViewModels obtained through
 * getAppViewModelProvider live as long as the process rather than as long as one screen. It
 * exposes itself through the static sInstance and persists first-start, acceptance and permission
 * flags with Hawk. It binds AppService, starts it once the connection arrives and stops it on
 * disconnect; the heartbeat calls reach the service only while it is bound.
 */
package cn.zs.tacam

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.orhanobut.hawk.Hawk
import cn.zs.caeuicore.UiApplication
import m.mifan.acase.core.bindToWifi

class App : UiApplication(), ViewModelStoreOwner {

    companion object {
        /**
         * Shared through the companion and written by the connection callbacks and by
         * disConnectService.
         */
        var serviceConnected = false;
        @JvmStatic
        lateinit var sInstance:App
    }

    private lateinit var mAppViewModelStore : ViewModelStore
    private var appService:AppService? = null

    override fun onCreate() {
        super.onCreate()
        bindToWifi(this)

        sInstance = this
        // Because the field is lateinit, calling getViewModelStore before this line throws
        // UninitializedPropertyAccessException.
        mAppViewModelStore = ViewModelStore()
    }

    override fun getViewModelStore(): ViewModelStore {
        return mAppViewModelStore
    }

    private var mFactory : ViewModelProvider.Factory? = null


    /**
     * 在Application内创建一个全局的ViewModelProvider
     * [ViewModel]
     */
    private fun getAppFactory(): ViewModelProvider.Factory {
        // Created on first use and reused for later calls.
        if (mFactory == null) {
            mFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)
        }
        return mFactory!!
    }

    /**
     * 获取Application内的一个全局的[ViewModelProvider]
     * [ViewModel]
     */
    fun getAppViewModelProvider() : ViewModelProvider {
        // A new provider is built on each call, but it wraps the same store, so asking twice for
        // the same ViewModel class returns the same instance.
        return ViewModelProvider(this, getAppFactory())
    }

    fun hasStartAppFirst() : Boolean {
        // Reads true until setStartAppFirst has stored a value.
        return Hawk.get("startAppFirst", true)
    }

    fun setStartAppFirst(first:Boolean) {
        Hawk.put("startAppFirst", first)
    }

    fun hasAcceptAppFirst(): Boolean {
        val currentVersion = 1
        // Acceptance counts only when the stored version is at least currentVersion. For example,
        // a stored 0 (never accepted) returns false whatever "acceptAppFirst" holds.
        if (Hawk.get("acceptAppVersion", 0) < currentVersion)
            return false
        return Hawk.get("acceptAppFirst", false)
    }

    fun setAcceptAppFirst(first:Boolean) {
        // Storing version 1 alongside the flag is what lets the version check in hasAcceptAppFirst
        // pass; it must match currentVersion there.
        Hawk.put("acceptAppFirst", first)
            .also { Hawk.put("acceptAppVersion", 1) }
    }

    fun hasRequestPermission() : Boolean {
        return Hawk.get("requestPermission", false)
    }

    fun setRequestPermission(first:Boolean) {
        Hawk.put("requestPermission", first)
    }


    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            serviceConnected = true

            // The cast requires the binder to be an AppService.LocalBinder; any other binder
            // throws ClassCastException.
            val myBinder = binder as AppService.LocalBinder
            appService = myBinder.service
            appService?.start()

        }

        // Only the flag is cleared; appService still refers to the old service object.
        override fun onServiceDisconnected(name: ComponentName?) {

            serviceConnected = false
        }
    }

    fun connectService() {
            // BIND_AUTO_CREATE creates the service if it is not running. appService stays null
            // until onServiceConnected runs asynchronously.
            bindService(Intent(this, AppService::class.java), mConnection,
                Context.BIND_AUTO_CREATE
            )
    }

    fun disConnectService() {
        // The guard avoids calling unbindService on a connection that is not bound, which would
        // throw IllegalArgumentException.
        if (serviceConnected) {
            appService?.stop()
            unbindService(mConnection);
            serviceConnected = false;
        }
    }

    fun startSendHeart() {
        // This does nothing until a connection has set appService.
        appService?.startSendHeart()
    }

    fun pauseSendHeart() {
        appService?.pauseSendHeart()
    }
}
