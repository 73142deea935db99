/*
 * Checks that KithProximity reports availability only once a proximity sensor exists and the
 * proximity wake-lock level is supported. It checks that start holds a wake lock and sends
 * onProximity only when the near state changes, and that stop releases the lock and unregisters.
 * It also checks that destroying the host with the React context already gone still cleans up
 * both.
 */
package expo.modules.kithproximity

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ProximityModuleTest {
  @Test
  fun startSendsEachChangeAndStopReleasesTheWakeLock() {
    val h = TestHost()
    val sensors = shadowOf(h.app.getSystemService(SensorManager::class.java))
    // No proximity sensor is registered yet, so availability is false.
    assertEquals(false, h.call("KithProximity", "isAvailable"))
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
    sensors.addSensor(sensor)
    shadowOf(h.app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    assertEquals(true, h.call("KithProximity", "isAvailable"))

    h.call("KithProximity", "start")
    // The lock that start just acquired.
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    for (distance in floatArrayOf(0f, 1f, 5f, 5f)) {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(distance)).build())
    }
    // With a 5 cm range, 0 and 1 both read as near and 5 as far; repeated states send nothing, so
    // four readings give two events.
    assertEquals(listOf(mapOf("near" to true), mapOf("near" to false)), h.events("onProximity"))

    h.call("KithProximity", "stop")
    assertFalse(lock.isHeld)
    assertTrue(sensors.listeners.isEmpty())

    // Destroyed after the React context is gone, while running: still unregisters and releases.
    h.call("KithProximity", "start")
    val second = ShadowPowerManager.getLatestWakeLock()
    // Clears the context so destroy runs as it would after the React context is lost.
    h.host.modules.getValue("KithProximity").module.appContext.reactContext = null
    h.host.destroy()
    assertFalse(second.isHeld)
    assertTrue(sensors.listeners.isEmpty())
  }
}
