package expo.modules

import android.os.Looper
import expo.modules.kotlin.host.ExpoHost
import expo.modules.kotlin.host.HostPromise
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started as the start does it, its events recorded, promises awaited while the main looper runs. */
class TestHost {
  val app = RuntimeEnvironment.getApplication()
  val host = ExpoHost.start(app)
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    host.onEvent = { _, event, body -> synchronized(events) { events += event to body } }
  }

  fun call(module: String, function: String, vararg args: Any?) = host.call(module, function, *args)

  fun events(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
  fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(2)
    }
  }

  fun await(promise: HostPromise): HostPromise = promise.also { until { it.settled } }
}
