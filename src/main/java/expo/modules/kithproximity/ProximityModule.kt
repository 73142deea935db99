package expo.modules.kithproximity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Proximity-sensor wrapper: emits `onProximity` events with a `near` flag while
 * running, and holds a proximity screen-off wake lock when the device supports it.
 */
class ProximityModule : Module() {
  /**
   * Null means no reading since start, so the first reading always emits an event.
   */
  private var near: Boolean? = null
  private var sensor: Sensor? = null
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Throws once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // Kept from the first use, so stop() still unregisters once the React context is gone.
  private val sensorManager: SensorManager by lazy { context.getSystemService(SensorManager::class.java) }

  override fun definition() =
    ModuleDefinition {
      Name("KithProximity")
      Events("onProximity")

      Function("isAvailable") {
        sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
      }

      Function("start") { start() }
      Function("stop") { stop() }

      OnDestroy { stop() }
    }

  private val listener =
    object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        // Readings that arrive after stop() are ignored.
        val s = sensor ?: return
        // Near when the distance is below the sensor's maximum range.
        val isNear = event.values[0] < s.maximumRange
        if (isNear != near) {
          near = isNear
          sendEvent("onProximity", mapOf("near" to isNear))
        }
      }

      override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int,
      ) {}
    }

  private fun start() {
    // A non-null sensor marks the module as running, so a repeated start() does nothing.
    if (sensor != null) return
    // Without a proximity sensor this silently does nothing and no wake lock is taken.
    val s = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
    sensor = s
    near = null
    sensorManager.registerListener(listener, s, SensorManager.SENSOR_DELAY_NORMAL)

    // Screen-off wake lock while the sensor runs; the timeout bounds how long
    // it can stay held if stop() is never called.
    context.getSystemService(PowerManager::class.java).run {
      if (isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        wakeLock = newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "kith:voice-proximity").also {
          it.acquire(WAKE_LOCK_TIMEOUT_MS)
        }
      }
    }
  }

  private fun stop() {
    if (sensor == null) return
    sensorManager.unregisterListener(listener)
    sensor = null
    near = null
    // The lock can release itself after the timeout, so release() runs only while it is still
    // held.
    wakeLock?.takeIf { it.isHeld }?.release()
    wakeLock = null
  }

  private companion object {
    /**
     * 10 * 60 * 1000 = 600,000 ms, i.e. 10 minutes.
     */
    const val WAKE_LOCK_TIMEOUT_MS = 10L * 60L * 1000L
  }
}
