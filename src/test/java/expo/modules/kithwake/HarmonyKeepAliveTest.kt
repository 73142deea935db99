/*
 * Checks HarmonyKeepAlive under Robolectric, where PhoneAudioTrack shadows the track. The first
 * test calls ensurePlaying repeatedly and expects the static playing flag to drop once stalls are
 * seen, to stay down until main-looper time passes the backoff, and to come back logged as restart
 * 1. The second sets Build.BRAND and Build.DISPLAY by reflection and asks inContainer about each
 * pair.
 */
package expo.modules.kithwake

import android.os.Build
import android.os.Looper
import expo.modules.TestHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HarmonyKeepAliveTest {
  @Test
  fun aFrozenTrackStopsAndIsRebuiltAfterTheBackoff() {
    val h = TestHost()
    h.call("KithWake", "clearLog", true)
    // Each log entry is cut to the text after " keepalive ", so entries compare without their
    // leading part; an entry lacking that text is kept whole, because substringAfter returns the
    // whole string then.
    val log = { (h.call("KithWake", "log") as List<*>).map { it.toString().substringAfter(" keepalive ") } }
    val k = HarmonyKeepAlive()
    k.ensurePlaying(h.app)
    assertTrue(HarmonyKeepAlive.playing)
    // The shadow's head never moves: the third check sees two stalls.
    repeat(3) { k.ensurePlaying(h.app) }
    assertFalse(HarmonyKeepAlive.playing)
    // After 14 s of looper time the next check still leaves the track off, and after one more
    // second it rebuilds, so the backoff ends after 14 s and by 15 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
    k.ensurePlaying(h.app)
    assertFalse(HarmonyKeepAlive.playing)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    k.ensurePlaying(h.app)
    assertTrue(HarmonyKeepAlive.playing)
    k.halt(h.app)
    assertEquals(listOf("on", "stopped", "on, restart 1", "off"), log())
    k.close()
  }

  @Test
  fun inContainerOnHuaweiWithTheSystemDisplayId() {
    val h = TestHost()
    // Only the HUAWEI brand with the "System …" display string expects true; the same display
    // string on a google brand, and an HONOR brand, both expect false.
    for ((brand, display, hit) in listOf(Triple("HUAWEI", "System 4.0.0.1(C00)", true), Triple("HONOR", "HMA-L29 9.1", false), Triple("google", "System 4.0.0.1(C00)", false))) {
      ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
      ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
      // Clearing the static container field before each case makes inContainer judge the Build
      // values just set, rather than an earlier case's answer.
      ReflectionHelpers.setStaticField(HarmonyKeepAlive::class.java, "container", null)
      assertEquals(hit, HarmonyKeepAlive.inContainer(h.app))
    }
    ReflectionHelpers.setStaticField(HarmonyKeepAlive::class.java, "container", null)
  }
}
