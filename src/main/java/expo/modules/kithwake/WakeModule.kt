/*
 * Exposes "KithWake" to JS as a thin layer over WakeService, WakeLog and HarmonyKeepAlive.
 * OnCreate hooks activity counting on the application and installs the callback that emits
 * onCheckin; JS answers with beat, which ends the waiting check-in. status reads a snapshot of
 * volatile service state at call time.
 */
package expo.modules.kithwake

import android.app.Application
import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS side of the wake service: start/stop, connection beats, the call ring and the wake diary.
 * Emits `onCheckin {reason}` when the guard wants JS to report in (answered by `beat`).
 */
class WakeModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("KithWake")
      Events("onCheckin")

      OnCreate {
        // watch returns early for an application it already watches, so recreating the module does
        // not register the lifecycle callbacks twice.
        WakeService.watch(context.applicationContext as Application)
        // Replaces any earlier callback, so check-ins always reach the latest module instance.
        WakeService.sendCheckin = { reason -> sendEvent("onCheckin", mapOf("reason" to reason)) }
      }

      // Stores the wanted flag and origin before starting the service, so a guard-alarm restart
      // finds them.
      Function("start") { origin: String -> WakeService.start(context, origin) }
      Function("stop") { -> WakeService.stop(context) }
      Function("beat") { connected: Boolean -> WakeService.beat(connected) }
      Function("showCall") { callId: String, ringToken: String, from: String, group: Boolean ->
        WakeService.showCall(context, callId, ringToken, from, group)
      }
      Function("cancelCall") { -> WakeService.cancelCall(context) }
      Function("log") { -> WakeLog.events(context) }
      Function("clearLog") { all: Boolean -> WakeLog.clear(context, all) }
      // lagMs is elapsedRealtime minus the last beat; before any beat beatAt is 0, so the lag
      // equals the time since boot.
      Function("status") { ->
        mapOf(
          "running" to WakeService.running,
          "connected" to WakeService.connected,
          "lagMs" to WakeService.beatLagMs(),
          "keepAlive" to HarmonyKeepAlive.playing,
          "container" to HarmonyKeepAlive.inContainer(context),
          "mediaVolume" to HarmonyKeepAlive.mediaVolume(context),
          "keepAliveAt" to WakeLog.lastAt(context, "keepalive"),
        )
      }
    }
}
