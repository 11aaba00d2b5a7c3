package com.valvalia.dronecapture.library.dji

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.dronecapture.library.util.DroneEventDeliverer
import com.valvalia.dronecapture.library.util.EventCode
import com.valvalia.maputility.geometry.RectangularRegionData
import dji.common.product.Model
import dji.sdk.camera.Camera
import dji.sdk.products.Aircraft
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The screen's way with the drone: a DJIDroneController with the screen's event handler, handed a
 * stand-in aircraft through DJISDKManagerWrapper.onProductConnect, polled by inspect().
 * App and stand-in classes are instrumented so their clock is Robolectric's; that clock is kept
 * running on from test to test, as in one app process (the status receiver is a process singleton).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.valvalia.dronecapture.", "dji."])
abstract class DroneTestBase {
    val context: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<EventCode, Any?>>()
    val status = DJIDroneStatus()
    val preview = DJIVideoPreviewViewWrapper(context, TextureView(context))
    val controller = DJIDroneController(status, DroneEventDeliverer(Handler(Looper.getMainLooper()) { msg ->
        events += EventCode.getEventCode(msg.what)!! to msg.obj
        true
    }), preview)
    lateinit var aircraft: Aircraft

    @Before
    fun startClockAndRx() = DroneClock.start()

    @After
    fun keepClock() = DroneClock.keep()

    fun connect(satellites: Int = 12): Aircraft {
        aircraft = Aircraft(Model.PHANTOM_4_PRO, Camera.DisplaynamePhantom4ProCamera, satellites, LAT, LNG)
        DJISDKManagerWrapper.getInstance().onProductConnect(aircraft)
        controller.inspect()
        idle(500)
        return aircraft
    }

    fun idle(ms: Long) = DroneClock.idle(ms)

    fun idleUntil(maxMs: Long, done: () -> Boolean) = DroneClock.idleUntil(maxMs, 100, done)

    fun texts(code: EventCode) = events.filter { it.first == code }.map { it.second }

    fun count(code: EventCode) = events.count { it.first == code }

    fun mission() = Mission(RectangularRegionData().apply { reset(); setPosition(LAT + 0.001, LNG) }, 50f)
        .apply { cameraModel = BuiltinCameraModel.DJI_PHANTOM_4_PRO }

    /** One column of the current flight-log row, by its header name. */
    fun logColumn(name: String) = status.statusLog.split(",")[status.statusLogHeader.split(",").indexOf(name)]

    companion object {
        const val LAT = 22.54
        const val LNG = 113.95
    }
}

/**
 * The clock of one app process across tests (the drone tests and the screen tests with the drone):
 * start() moves Robolectric's clock a day past where the previous test left it and runs RxJava's
 * computation work on the main looper; keep() records where this test ended.
 */
object DroneClock {
    private var clock = 0L

    fun start() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock + Duration.ofDays(1).toMillis()))
        RxJavaPlugins.setComputationSchedulerHandler { MainLooperScheduler }
        // the SDK registration task runs at once on the calling thread, so its answer comes at a
        // fixed point of the looper's time, not whenever a background thread gets to it
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    fun keep() {
        clock = SystemClock.uptimeMillis()
        RxJavaPlugins.reset()
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper in steps of stepMs until done, or until maxMs have passed. */
    fun idleUntil(maxMs: Long, stepMs: Long, done: () -> Boolean) {
        var waited = 0L
        while (!done() && waited < maxMs) {
            idle(stepMs)
            waited += stepMs
        }
    }
}

/** Runs RxJava's computation work (the controller's delay and timeout) on the main looper. */
object MainLooperScheduler : Scheduler() {
    override fun createWorker(): Worker = object : Worker() {
        private val handler = Handler(Looper.getMainLooper())
        private var disposed = false

        override fun schedule(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
            val task = Runnable { if (!disposed) run.run() }
            handler.postDelayed(task, unit.toMillis(delay))
            return Disposables.fromAction { handler.removeCallbacks(task) }
        }

        override fun dispose() {
            disposed = true
            handler.removeCallbacksAndMessages(null)
        }

        override fun isDisposed() = disposed
    }
}
