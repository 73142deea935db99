/*
 * Checks WakeLog through the KithWake module's log and clearLog functions: the list keeps only the
 * newest 200 entries, details and marks are cut to 120 characters, and clearLog(false) empties the
 * list but keeps marks, while clearLog(true) clears both.
 */
package expo.modules.kithwake

import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeLogTest {
  @Test
  fun keepsTheNewest200CutsDetailsAndClears() {
    val h = TestHost()
    // Drops each entry's text up to its first space, so only the event and its detail are
    // compared.
    val log = { (h.call("KithWake", "log") as List<*>).map { it.toString().substringAfter(' ') } }
    h.call("KithWake", "clearLog", true)
    // Indices run 0 to 204, so the first five, e0 to e4, fall out and e5 is the oldest kept entry.
    repeat(205) { WakeLog.add(h.app, "e$it", if (it == 204) "x".repeat(130) else "") }
    assertEquals(200, log().size)
    assertEquals("e5", log().first())
    assertEquals("e204 " + "x".repeat(120), log().last())
    WakeLog.mark(h.app, "k", "y".repeat(130))
    assertEquals("y".repeat(120), WakeLog.last(h.app, "k"))
    assertTrue(WakeLog.lastAt(h.app, "k") > 0)

    h.call("KithWake", "clearLog", false)
    WakeLog.add(h.app, "after")
    assertEquals(listOf("after"), log())
    assertEquals("y".repeat(120), WakeLog.last(h.app, "k"))
    h.call("KithWake", "clearLog", true)
    assertEquals(emptyList<String>(), log())
    assertNull(WakeLog.last(h.app, "k"))
    assertEquals(0L, WakeLog.lastAt(h.app, "k"))
  }
}
