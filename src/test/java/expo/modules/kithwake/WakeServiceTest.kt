/*
 * Drives WakeService and the call-ring screen through the KithWake module's functions on TestHost.
 * The first test builds the service from the intent that a start queued, takes the guard alarm's
 * PendingIntent and fires it by hand. After a stop the guard starts nothing; after a start with no
 * service built it schedules again; with the service running it logs or checks in, depending on
 * whether MainActivity is resumed. The second test answers the ring's HTTP calls from a
 * MockWebServer and checks each request path, the ring token header and how the ring activity
 * closes.
 */
package expo.modules.kithwake

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvinex.app.MainActivity
import expo.modules.TestHost
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WakeServiceTest {
  private val h = TestHost()
  private val app = shadowOf(h.app)
  private val looper = shadowOf(Looper.getMainLooper())
  private val am = h.app.getSystemService(AlarmManager::class.java)
  private val nm = h.app.getSystemService(NotificationManager::class.java)

  /**
   * Pops the next intent the app started, so it must follow a start or a guard restart (the !!
   * throws otherwise), then runs create and one startCommand with start id 1.
   */
  private fun service() = Robolectric.buildService(WakeService::class.java, app.nextStartedService!!).create().startCommand(0, 1)

  /**
   * Entries are joined by newlines, so an endsWith check tests the newest entry.
   */
  private fun log() = (h.call("KithWake", "log") as List<*>).joinToString("\n")

  @Test
  fun startRunsTheServiceAndTheGuardRestartsOrChecksIn() {
    h.call("KithWake", "start", "http://api")
    // The keepAlive value that status reports is checked while this static flag is forced true; it
    // is cleared again once the service is destroyed.
    ReflectionHelpers.setStaticField(HarmonyKeepAlive::class.java, "container", true)
    var svc = service()
    val status = h.call("KithWake", "status") as Map<*, *>
    assertEquals(listOf(true, true), listOf(status["running"], status["keepAlive"]))
    val guard = shadowOf(am).nextScheduledAlarm!!.operation!!
    // Cancelling the guard before sending it means any alarm seen afterwards was scheduled by that
    // run; idling the main looper lets the work it posts finish.
    val fire = { am.cancel(guard); guard.send(); looper.idle() }
    h.call("KithWake", "stop")
    assertNotNull(app.nextStoppedService)
    svc.destroy()
    assertFalse(HarmonyKeepAlive.playing)
    ReflectionHelpers.setStaticField(HarmonyKeepAlive::class.java, "container", null)
    fire()
    assertNull(shadowOf(am).nextScheduledAlarm)
    assertNull(app.nextStartedService)

    h.call("KithWake", "start", "http://api")
    // Discarding the intent the start queued leaves no service built, so the next fire finds none
    // running and starts it again; service() then builds from the intent that fire queued.
    app.nextStartedService
    fire()
    assertNotNull(shadowOf(am).nextScheduledAlarm)
    svc = service()
    val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    fire()
    assertTrue(log().endsWith("guard alive, on screen"))
    screen.pause()
    fire()
    // With the screen paused, the fire sends exactly one onCheckin event, with reason guard; the
    // beat that follows is logged against that check-in.
    h.until { h.events("onCheckin") == listOf(mapOf("reason" to "guard")) }
    h.call("KithWake", "beat", true)
    h.until { log().endsWith("checkin guard, beat (connected=true)") }
    h.call("KithWake", "stop")
    svc.destroy()
  }

  /**
   * Depth-first: a ViewGroup contributes only its children's texts, and each TextView leaf
   * contributes its own.
   */
  private fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

  private fun click(a: CallRingActivity, label: String) {
    // Finds the first leaf TextView, in depth-first order, whose text equals the label; a Button
    // is a TextView, so buttons match. Idling after the click runs the work it posts.
    fun find(v: View): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else v.takeIf { (it as? TextView)?.text == label }
    find(a.window.decorView)!!.performClick()
    looper.idle()
  }

  @Test
  fun callRingDeclinesAnswersAndClosesItself() {
    // Three empty responses cover the three requests this test expects: two declines and one
    // answer_intent. The final requestCount check shows that no fourth request was sent.
    val server = MockWebServer().apply { repeat(3) { enqueue(MockResponse()) } }
    h.call("KithWake", "start", server.url("/").toString().trimEnd('/'))
    fun ring(group: Boolean): CallRingActivity {
      h.call("KithWake", "showCall", "c1", "t1", "ann", group)
      val n = shadowOf(nm).getNotification(CallActionReceiver.NOTIF_CALL)
      // The tap intent and the full-screen intent must be the same PendingIntent; the ring
      // activity is built from its saved intent, as the system would launch it.
      assertEquals(n.contentIntent, n.fullScreenIntent)
      return Robolectric.buildActivity(CallRingActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
    }
    var a = ring(false)
    assertTrue(texts(a.window.decorView).containsAll(listOf("Incoming call", "@ann")))
    click(a, "Decline")
    server.takeRequest(5, SECONDS)!!.run {
      assertEquals("/api/calls/c1/decline", path)
      assertEquals("t1", getHeader("X-Ring-Token"))
    }
    assertTrue(a.isFinishing)
    assertTrue(nm.activeNotifications.isEmpty())

    ring(true)
    // The notification's first action declines: for a group call the request goes to the
    // group-calls path, and the notification is removed.
    shadowOf(nm).getNotification(CallActionReceiver.NOTIF_CALL).actions[0].actionIntent.send()
    looper.idle()
    assertEquals("/api/group-calls/c1/decline", server.takeRequest(5, SECONDS)!!.path)
    assertTrue(nm.activeNotifications.isEmpty())

    a = ring(false)
    click(a, "Answer")
    assertEquals("/api/calls/c1/answer_intent", server.takeRequest(5, SECONDS)!!.path)
    // Answering opens MainActivity with the CALL_ANSWER action and the call's extras; group_call
    // is read with a default of true, so getting false shows the extra was set.
    shadowOf(a).nextStartedActivity.run {
      assertEquals("com.renvinex.CALL_ANSWER", action)
      assertEquals(MainActivity::class.java.name, component!!.className)
      assertEquals(listOf("c1", "t1", false), listOf(getStringExtra("call_id"), getStringExtra("ring_token"), getBooleanExtra("group_call", true)))
    }
    assertTrue(a.isFinishing)

    a = ring(false)
    // The ring stays open after 2 s on its own; after cancelCall it finishes within another
    // second.
    looper.idleFor(Duration.ofSeconds(2))
    assertFalse(a.isFinishing)
    h.call("KithWake", "cancelCall")
    looper.idleFor(Duration.ofSeconds(1))
    assertTrue(a.isFinishing)

    h.call("KithWake", "showCall", "c2", "t2", "bo", false)
    // Built with only call_id, lacking the ring_token and group_call extras, Decline still closes
    // the activity, but it sends no request (the count stays 3) and leaves c2's notification
    // showing.
    a = Robolectric.buildActivity(CallRingActivity::class.java, Intent().putExtra("call_id", "c2")).setup().get()
    click(a, "Decline")
    assertTrue(a.isFinishing)
    assertEquals(1, nm.activeNotifications.size)
    assertEquals(3, server.requestCount)
    h.call("KithWake", "stop")
    server.shutdown()
  }
}
