/*
 * Connects a drone to this map screen over USB. Each onStart begins a 5-second loop that requests
 * USB permission for the last listed accessory whenever no connected controller exists. A granted
 * permission broadcast leads to a check of a fixed runtime-permission list, which is requested if
 * anything is missing. Either way, the flow continues to a 1000 ms delayed DJI SDK initialization.
 * Success creates a single DJIDroneController and broadcasts a USB-attached notice to the SDK,
 * while failure clears the controller and shows an error dialog.
 */
package com.valvalia.dronecapture.library

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat

import com.valvalia.dronecapture.library.dji.DJIDroneController
import com.valvalia.dronecapture.library.dji.DJIDroneStatus
import com.valvalia.dronecapture.library.dji.DJISDKManagerWrapper
import com.valvalia.dronecapture.library.dji.DJIVideoPreviewViewWrapper
import com.valvalia.dronecapture.library.util.DroneEventDeliverer
import com.valvalia.dronecapture.library.util.log.LogUtil

import dji.sdk.sdkmanager.DJISDKManager

class MapActivityKT : MapActivity() {
    /**
     * The log tag is taken from the MapActivity class name, so log lines from this subclass carry
     * the parent's tag.
     */
    private val TAG = MapActivity::class.java.name
    /**
     * onRequestPermissionsResult matches this request code and ignores every other code.
     */
    private val REQUEST_CODE_PERMISSION_DJI_ALL = 1
    /**
     * Request code passed to PendingIntent.getBroadcast for the USB permission intent; nothing
     * here changes it from 0.
     */
    private var REQUEST_CODE_PERMISSION_USB: Int = 0
    /**
     * hasPermissions checks these as one set, so a single missing entry causes the whole array to
     * be requested again.
     */
    private val permissions = arrayOf(Manifest.permission.VIBRATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.WAKE_LOCK)

    private var mUsbManager: UsbManager? = null

    private var mUsbPermissionIntent: PendingIntent? = null

    /**
     * The same action is used in the pending intent and in the receiver's filter, so UsbManager's
     * permission answer comes back to mUsbPermissionReceiver.
     */
    private val ACTION_USB_PERMISSION = MapActivityKT::class.java.name + ".USB_PERMISSION"

    /**
     * This handler carries only the USB check chain, so clearing all of its callbacks stops that
     * chain and leaves other handlers untouched.
     */
    private val mUsbCheckingHandler = Handler(Looper.getMainLooper())

    /**
     * Registered in onCreate through initUsbListener and unregistered in onDestroy.
     */
    private val mUsbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onUsbBroadcastReceived(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initUsbListener()
    }

    override fun onStart() {
        super.onStart()
        // Pending runs are cleared first, so a second onStart without an onStop between cannot
        // leave two chains polling at once.
        mUsbCheckingHandler.removeCallbacksAndMessages(null)
        startUsbCheckingLoop(mUsbCheckingHandler)
    }

    override fun onStop() {
        super.onStop()
        // onStart begins the checking loop again.
        mUsbCheckingHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        unregisterReceiver(mUsbPermissionReceiver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent gives a null action, which never matches, so nothing is sent.
        if (intent?.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
            onUsbAttached()
        }
    }

    /**
     * Back asks for confirmation first. On yes, pending drone status updates are dropped before
     * finish. The negative button only closes the dialog.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this@MapActivityKT)
                .setTitle(R.string.map_alert_title_exit)
                .setMessage(R.string.map_alert_message_exit)
                .setPositiveButton(R.string.map_alert_positive_exit
                ) { _, _ ->
                    mDroneStatusUpdateHandler.removeCallbacksAndMessages(null)
                    finish()
                }
                .setNegativeButton(R.string.map_alert_negative_exit) { _, _ -> }
                .show()
    }

    private fun initUsbListener() {
        mUsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_PERMISSION_USB, Intent(ACTION_USB_PERMISSION), 0)
        registerReceiver(mUsbPermissionReceiver, IntentFilter(ACTION_USB_PERMISSION))
    }

    /**
     * Runs once now and then every 5000 ms on the main looper, asking for USB permission whenever
     * there is no controller or it is not connected. It always reschedules itself, so the chain
     * runs until onStop removes its callbacks.
     */
    private fun startUsbCheckingLoop(handler: Handler) {
        // Once a connected controller exists, the loop keeps rescheduling but requests nothing.
        if (mDroneController == null || !mDroneController!!.isConnected) {
            activateNewUsbAccessory()
        }
        handler.postDelayed(object : Runnable {
            override fun run() {
                startUsbCheckingLoop(handler)
            }
        }, 5000)
    }

    override fun activateNewUsbAccessory() {
        mUsbManager?.let {
            val accessoryList = it.accessoryList
            // A null list is treated the same as an empty one, and no request is made.
            if (accessoryList == null) {
                return
            }
            if (!accessoryList.isEmpty()) {
                // Only the last accessory is requested; with two attached, just the second gets a
                // permission prompt. The answer arrives as an ACTION_USB_PERMISSION broadcast.
                it.requestPermission(accessoryList.last(), mUsbPermissionIntent)
            }
        }
    }

    fun onUsbBroadcastReceived(intent: Intent) {

        if (intent.action == ACTION_USB_PERMISSION) {
            // Locks the activity itself, the same monitor used by the @Synchronized methods below,
            // so those calls nest under this lock.
            synchronized(this) {
                val accessory = intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)

                // A missing extra defaults to false and is handled as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    LogUtil.LOGD(TAG, "Permission granted for accessory " + accessory)
                    setupDroneControllerIfNeeded()
                } else {
                    LogUtil.LOGD(TAG, "Permission denied for accessory " + accessory)
                }
            }
        }
    }

    @Synchronized
    override fun setupDroneControllerIfNeeded() {
        LogUtil.LOGD(TAG, "setup DroneController if needed")
        // When everything is granted, the code skips the system prompt and goes straight to the
        // delayed SDK init.
        if (hasPermissions(permissions)) {
            onRequestDJIPermissionsResult()
        } else {
            ActivityCompat.requestPermissions(
                    this@MapActivityKT,
                    permissions,
                    REQUEST_CODE_PERMISSION_DJI_ALL)
        }

    }

    private fun hasPermissions(permissions: Array<String>): Boolean {
        // Below API 23, permissions are granted at install time, so no per-permission check is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        for (p in permissions) {
            val check = ActivityCompat.checkSelfPermission(this, p)
            // Returns at the first permission that is not granted.
            if (check != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The flow continues even when the user denied some permissions; grantResults is never
            // read.
            REQUEST_CODE_PERMISSION_DJI_ALL ->
                onRequestDJIPermissionsResult()
            else                            -> {
            }
        }
    }


    private fun onRequestDJIPermissionsResult() {
        // Only READ_PHONE_STATE triggers this warning; other denied permissions pass silently.
        if (!hasPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE))) {
            Toast.makeText(this,
                    "Warning: without these permissions, DJI SDK may fail to establish connection to your aircraft",
                    Toast.LENGTH_LONG)
                    .show()
        }

        // The SDK init runs 1000 ms later through mDelayHandler instead of inside the permission
        // callback.
        mDelayHandler.postDelayed(object : Runnable {
            override fun run() {
                initDJISDKIfNeeded()
            }
        }, 1000)
    }


    @Synchronized
    fun initDJISDKIfNeeded() {

        LogUtil.LOGD(TAG, "setup DJIDroneController")

        DJISDKManagerWrapper.initDJISDKIfNeeded(this, object : DJISDKManagerWrapper.InitializationListener {
            override fun onFinished() {
                // Success is re-posted to mDelayHandler, so onDJISDKInitialized runs on that
                // handler's looper rather than the listener's calling thread.
                mDelayHandler.post(object : Runnable {
                    override fun run() {
                        onDJISDKInitialized()
                    }
                })
            }

            override fun onFailed(errorMessage: String) {
                // Clearing the controller makes the USB loop treat the drone as absent, so
                // permission requests, and possibly new init attempts, continue every 5 seconds.
                mDroneController = null
                showDJISDKInitError(errorMessage)
            }
        })
    }


    @UiThread
    fun showDJISDKInitError(errorMessage: String?) {
        // With a reason, the message includes it through the formatted string; with null, a
        // generic message is used.
        val message = if (errorMessage != null)
            getString(R.string.drone_dji_init_sdk_error_message_reason, errorMessage)
        else
            getString(R.string.drone_dji_init_sdk_error_message)
        AlertDialog.Builder(this)
                .setTitle(R.string.drone_dji_init_sdk_error_title)
                .setMessage(message)
                .setNegativeButton(R.string.drone_dji_init_sdk_error_negative, null)
                .show()

    }

    @Synchronized
    fun onDJISDKInitialized() {

        // The controller is built only once; later SDK initializations reuse it and just resend
        // the attach broadcast.
        if (mDroneController == null) {
            LogUtil.LOGD(TAG, "Create DJI Drone Controller")
            // mDroneStatus must be a DJIDroneStatus at this point, or the cast throws. Events are
            // delivered through mDroneCallbackHandler, and video is drawn into
            // mDroneVideoPreviewTextureView.
            mDroneController = DJIDroneController(
                    mDroneStatus as DJIDroneStatus,
                    DroneEventDeliverer(mDroneCallbackHandler),
                    DJIVideoPreviewViewWrapper(
                            this@MapActivityKT,
                            mDroneVideoPreviewTextureView))


        }

        // After each successful init, the SDK is told about the attached accessory whose
        // permission started this flow.
        onUsbAttached()
    }

    @Synchronized
    fun onUsbAttached() {
        // notify the DJI SDK that a USB accessory is attached
        val intent = Intent()
        // A fresh intent with only this action; no accessory extra is attached.
        intent.action = DJISDKManager.USB_ACCESSORY_ATTACHED
        sendBroadcast(intent)
    }


}
