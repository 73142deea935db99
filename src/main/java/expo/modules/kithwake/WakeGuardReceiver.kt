package expo.modules.kithwake

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles the guard alarm: re-arms it, restarts the service if it is not running, and otherwise
 * ticks it and, when the app is not on screen, runs a check-in while holding the broadcast open.
 *
 * Every firing is logged.
 */
internal class WakeGuardReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    if (intent.action != "expo.modules.kithwake.GUARD") return
    // Returning before re-arming ends the guard chain once the service is no longer wanted.
    if (!WakeService.wanted(context)) return

    // Re-arm on every firing.
    WakeService.armGuard(context)

    if (!WakeService.running) {
      WakeLog.add(context, "guard", "dead, restarting")
      WakeService.restart(context, "guard")
      return
    }

    WakeService.tick(context)
    if (WakeService.appOnScreen()) {
      WakeLog.add(context, "guard", "alive, on screen")
      return
    }
    WakeLog.add(
      context,
      "guard",
      "alive, checking in (connected=${WakeService.connected} lag=${WakeService.beatLagMs() / 1000}s)",
    )

    // goAsync keeps the broadcast open after onReceive returns; finish() must run exactly once,
    // from the check-in thread or the 9 s timer, whichever comes first.
    val pending = goAsync()
    val settled = AtomicBoolean(false)
    val finish = {
      // Both the timer and the check-in thread call this; finish() must run once.
      if (settled.compareAndSet(false, true)) {
        runCatching { pending.finish() }
      }
    }
    Handler(Looper.getMainLooper()).postDelayed({ finish() }, FINISH_BY_MS)
    // The check-in runs off the main thread so onReceive returns at once.
    Thread(
      {
        try {
          WakeService.checkin(context, "guard")
        } finally {
          finish()
        }
      },
      "kith-wake-guard",
    ).start()
  }

  private companion object {
    /** Upper bound for holding the async broadcast open. */
    const val FINISH_BY_MS = 9000L
  }
}
