package com.valvalia.dronecapture.library.screen

import android.app.AlertDialog
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.valvalia.dronecapture.library.MapActivityKT
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.dji.DJISDKManagerWrapper
import com.valvalia.dronecapture.library.dji.DroneClock
import com.valvalia.dronecapture.library.util.PrefUtil
import dji.common.product.Model
import dji.sdk.camera.Camera
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowUsbManager
import java.time.Duration

/**
 * The capture screen as the app starts it (MapActivityKT under MainApplication), its saved map
 * camera on the aircraft's place. Its controller comes the app's way: runtime permissions, DJI init
 * (registration refused, as it always is here), onDJISDKInitialized; a stand-in aircraft is then
 * handed in through the SDK callback the app implements. Clock and RxJava as in the drone tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.valvalia.dronecapture.", "dji."], shadows = [DroneScreenHost.SystemUsb::class])
abstract class DroneScreenHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MapActivityKT>
    val screen: MapActivityKT get() = activity.get()
    lateinit var aircraft: Aircraft

    @Before
    fun startProcess() {
        DroneClock.start()
        freshProcess()
        PrefUtil.getInstance(app).saveMapCameraPosition(LAT.toFloat(), LNG.toFloat(), 17f)
    }

    @After
    fun endProcess() {
        idle(0) // a click's debounce (ButterKnife, process-wide) ends on the looper
        DroneClock.keep()
        freshProcess()
    }

    /**
     * DJI init, the linked product and the preferences are kept in statics: each test begins as a
     * newly started app (no init, no aircraft, its own preferences) and leaves them so for the next.
     */
    private fun freshProcess() = listOf(
        Triple(DJISDKManagerWrapper::class.java, "mSDKInitialized", false),
        Triple(DJISDKManagerWrapper::class.java, "mProduct", null),
        Triple(PrefUtil::class.java, "sInstance", null)
    ).forEach { (type, name, value) -> type.getDeclaredField(name).run { isAccessible = true; set(null, value) } }

    fun open(permitted: Boolean = true): MapActivityKT {
        if (permitted) shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        activity = Robolectric.buildActivity(MapActivityKT::class.java).setup()
        return screen
    }

    /** The controller is made once registration has answered, a second after the permissions. */
    fun awaitDjiInit() = DroneClock.idleUntil(5_000, 100) { attached() > 0 }

    /** How often the screen told the DJI SDK that an accessory is attached. */
    fun attached() = shadowOf(app).broadcastIntents.count { it.action == DJISDKManager.USB_ACCESSORY_ATTACHED }

    fun connect(satellites: Int = 12): Aircraft {
        if (!::activity.isInitialized) open().also { awaitDjiInit() }
        aircraft = Aircraft(Model.PHANTOM_4_PRO, Camera.DisplaynamePhantom4ProCamera, satellites, LAT, LNG)
        DJISDKManagerWrapper.getInstance().onProductConnect(aircraft)
        idle(3_500)
        return aircraft
    }

    /** New region at the map centre, locked, then map_start with the signal-lost choice and the caution. */
    fun startFromScreen(signalLostChoice: Int = 0): String {
        click(R.id.map_clear_region)
        click(R.id.map_btn_confirm_path)
        press(AlertDialog.BUTTON_POSITIVE)
        click(R.id.map_start)
        shadowOf(dialog()).clickOnItem(signalLostChoice)
        press(AlertDialog.BUTTON_POSITIVE)
        val caution = shadowOf(dialog()).message.toString()
        press(AlertDialog.BUTTON_POSITIVE)
        return caution
    }

    fun idle(ms: Long) = DroneClock.idle(ms)

    fun idleUntil(maxMs: Long, done: () -> Boolean) = DroneClock.idleUntil(maxMs, 200, done)

    fun click(id: Int) = screen.findViewById<View>(id).performClick().also { idle(10) }

    fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    fun level(id: Int) = screen.findViewById<ImageButton>(id).drawable.level

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** A dialog button answers through the dialog's handler. */
    fun press(button: Int) = dialog().getButton(button).performClick().also { idle(10) }

    /** The system's side of UsbManager.requestPermission: it answers by the caller's broadcast. */
    @Implements(UsbManager::class)
    class SystemUsb : ShadowUsbManager() {
        @Implementation
        fun requestPermission(accessory: UsbAccessory, answer: PendingIntent) = answer.send(
            RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(accessory)))
    }

    companion object {
        const val LAT = 22.54
        const val LNG = 113.95
    }
}
