package expo.modules.kithwake

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles taps on the **call** notification — DECLINE only, in the background.
 *
 * Declining cancels the call notification and signals the call engine. The
 * request is fired on a background thread while goAsync() keeps the receiver
 * alive until it completes.
 */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Only the decline action is handled; other actions fall through untouched.
    if (intent.action != ACTION_DECLINE) return
    // Without a call id or ring token, nothing can be signalled, so the notification is left as it
    // is.
    val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
    val ringToken = intent.getStringExtra(EXTRA_RING_TOKEN) ?: return
    val group = intent.getBooleanExtra(EXTRA_GROUP, false)
    context.getSystemService(NotificationManager::class.java).cancel(NOTIF_CALL)
    // The receiver stays alive until the posted request's done callback calls finish().
    val pending = goAsync()
    post(context, callId, ringToken, group, "decline", """{"reason":"declined"}""") { pending.finish() }
  }

  companion object {
    const val ACTION_DECLINE = "expo.modules.kithwake.CALL_DECLINE"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_RING_TOKEN = "ring_token"
    const val EXTRA_GROUP = "group_call"
    const val NOTIF_CALL = 19289

    private val client by lazy {
      OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    }
    /**
     * One worker thread runs requests one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
      Thread(r, "kith-call-action")
    }

    fun declineIntent(ctx: Context, callId: String, ringToken: String, group: Boolean): Intent =
      Intent(ctx, CallActionReceiver::class.java).apply {
        action = ACTION_DECLINE
        putExtra(EXTRA_CALL_ID, callId)
        putExtra(EXTRA_RING_TOKEN, ringToken)
        putExtra(EXTRA_GROUP, group)
      }

    /**
     * Fire a POST carrying the ring token to the call engine off the main thread.
     * [action] is a path segment (`answer_intent` / `decline`). Always invokes
     * [done] exactly once so callers can release `goAsync()`.
     */
    fun post(ctx: Context, callId: String, token: String, group: Boolean, action: String, body: String, done: () -> Unit = {}) {
      // With no API origin, done() still runs, so a goAsync() caller is always released.
      val origin = WakeService.apiOrigin(ctx) ?: run { done(); return }
      worker.execute {
        // runCatching keeps network and HTTP errors from skipping done(), and callTimeout keeps a
        // hung request to 8 seconds.
        runCatching {
          // For example, group=false, callId "abc" and action "decline" give
          // {origin}/api/calls/abc/decline.
          val base = if (group) "$origin/api/group-calls/$callId/" else "$origin/api/calls/$callId/"
          val req = Request.Builder()
            .url("$base$action")
            .header("X-Ring-Token", token)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
          // use closes the response; only the status is read.
          client.newCall(req).execute().use { res ->
            Log.i("KithWake", "call $action ${if (res.isSuccessful) "ok" else "http=${res.code}"}")
          }
        }.onFailure { Log.i("KithWake", "call $action failed") }
        done()
      }
    }
  }
}
