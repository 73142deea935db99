package expo.modules.kithwake

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Foreground service that keeps the app's process alive while JS wants it (KithWake.start). The
 * guard alarm (WakeGuardReceiver) restarts it when it dies; in a Huawei/Honor container it also
 * holds the HarmonyKeepAlive track.
 */
class WakeService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    keepAlive = HarmonyKeepAlive()
    channel(this, CHANNEL_SERVICE, "Background connection", NotificationManager.IMPORTANCE_LOW)
    startForeground(
      NOTIF_SERVICE,
      NotificationCompat.Builder(this, CHANNEL_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
        .setContentTitle(applicationInfo.loadLabel(packageManager))
        .setOngoing(true)
        .build(),
    )
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Each start gives the keep-alive a fresh backoff (and a track when it has none).
    if (HarmonyKeepAlive.inContainer(this)) keepAlive?.restart(this, false)
    tick(this)
    armGuard(this)
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    // markClosed first: it does not wait for a rebuild in progress on another thread.
    keepAlive?.run { markClosed(); close() }
    keepAlive = null
    super.onDestroy()
  }

  companion object {
    private const val PREFS = "kith_wake"
    private const val NOTIF_SERVICE = 19288
    private const val CHANNEL_SERVICE = "kith_wake"
    private const val CHANNEL_CALL = "kith_call"
    private const val GUARD_MS = 5 * 60_000L

    // Under the guard's 9 s hold on the broadcast.
    private const val CHECKIN_WAIT_MS = 8_000L

    @Volatile var running = false
      private set

    @Volatile private var keepAlive: HarmonyKeepAlive? = null

    /** Set by the KithWake module: sends JS the `onCheckin` event. */
    @Volatile internal var sendCheckin: ((String) -> Unit)? = null

    @Volatile var connected = false
      private set

    @Volatile private var beatAt = 0L

    @Volatile private var nextBeat = CountDownLatch(1)

    private var resumed = 0
    private var watched: Application? = null

    private fun prefs(ctx: Context) =
      ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun wanted(ctx: Context): Boolean = prefs(ctx).getBoolean("wanted", false)

    fun apiOrigin(ctx: Context): String? = prefs(ctx).getString("origin", null)

    /** Stores the flag and the API origin, then starts the service. */
    fun start(ctx: Context, origin: String) {
      prefs(ctx).edit().putBoolean("wanted", true).putString("origin", origin).apply()
      ContextCompat.startForegroundService(ctx, Intent(ctx, WakeService::class.java))
    }

    /** Clears the flag and the origin (so the next guard alarm ends the chain) and stops the service. */
    fun stop(ctx: Context) {
      prefs(ctx).edit().clear().apply()
      keepAlive?.halt(ctx)
      ctx.stopService(Intent(ctx, WakeService::class.java))
    }

    fun armGuard(ctx: Context) {
      val pi =
        PendingIntent.getBroadcast(
          ctx,
          0,
          Intent(ctx, WakeGuardReceiver::class.java).setAction("expo.modules.kithwake.GUARD"),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      // Inexact needs no exact-alarm permission and still fires in Doze.
      ctx.getSystemService(AlarmManager::class.java)
        .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GUARD_MS, pi)
    }

    fun restart(ctx: Context, reason: String) {
      WakeLog.add(ctx, "service", "restart ($reason)")
      ContextCompat.startForegroundService(ctx, Intent(ctx, WakeService::class.java))
    }

    fun tick(ctx: Context) {
      if (HarmonyKeepAlive.inContainer(ctx)) keepAlive?.ensurePlaying(ctx)
    }

    /** Counts the app's resumed activities from [app] on; called once the app starts. */
    fun watch(app: Application) {
      synchronized(this) {
        if (watched === app) return
        watched = app
        resumed = 0
      }
      app.registerActivityLifecycleCallbacks(
        object : Application.ActivityLifecycleCallbacks {
          override fun onActivityResumed(activity: Activity) { synchronized(this@Companion) { resumed++ } }
          override fun onActivityPaused(activity: Activity) { synchronized(this@Companion) { resumed-- } }
          override fun onActivityCreated(activity: Activity, state: Bundle?) {}
          override fun onActivityStarted(activity: Activity) {}
          override fun onActivityStopped(activity: Activity) {}
          override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
          override fun onActivityDestroyed(activity: Activity) {}
        },
      )
    }

    fun appOnScreen(): Boolean = synchronized(this) { resumed > 0 }

    /** JS reports its server connection; ends a check-in's wait. */
    fun beat(connected: Boolean) {
      this.connected = connected
      beatAt = SystemClock.elapsedRealtime()
      nextBeat.countDown()
    }

    fun beatLagMs(): Long = SystemClock.elapsedRealtime() - beatAt

    /** Blocking (off the main thread): asks JS to check in and waits for its next beat. */
    fun checkin(ctx: Context, reason: String) {
      val send = sendCheckin ?: return WakeLog.add(ctx, "checkin", "$reason, no JS")
      val beat = CountDownLatch(1).also { nextBeat = it }
      send(reason)
      val answered = beat.await(CHECKIN_WAIT_MS, TimeUnit.MILLISECONDS)
      WakeLog.add(ctx, "checkin", if (answered) "$reason, beat (connected=$connected)" else "$reason, no beat")
    }

    /** The app's launcher intent with [action] and the call's extras; null without a launcher. */
    fun callLaunchIntent(ctx: Context, callId: String, ringToken: String, action: String, group: Boolean): Intent? =
      ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.also {
        it.action = action
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        it.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId)
        it.putExtra(CallActionReceiver.EXTRA_RING_TOKEN, ringToken)
        it.putExtra(CallActionReceiver.EXTRA_GROUP, group)
      }

    /** Posts the call ring: full screen (and on tap) CallRingActivity, with a Decline action. */
    fun showCall(ctx: Context, callId: String, ringToken: String, from: String, group: Boolean) {
      channel(ctx, CHANNEL_CALL, "Calls", NotificationManager.IMPORTANCE_HIGH)
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      val ring =
        Intent(ctx, CallRingActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(CallActionReceiver.EXTRA_CALL_ID, callId)
          .putExtra(CallActionReceiver.EXTRA_RING_TOKEN, ringToken)
          .putExtra(CallActionReceiver.EXTRA_GROUP, group)
          .putExtra(CallRingActivity.EXTRA_FROM, from)
      val open = PendingIntent.getActivity(ctx, 0, ring, flags)
      val decline = PendingIntent.getBroadcast(ctx, 0, CallActionReceiver.declineIntent(ctx, callId, ringToken, group), flags)
      val n =
        NotificationCompat.Builder(ctx, CHANNEL_CALL)
          .setSmallIcon(android.R.drawable.sym_call_incoming)
          .setContentTitle(ctx.getString(if (group) R.string.kith_call_incoming_group else R.string.kith_call_incoming))
          .setContentText("@$from")
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setOngoing(true)
          .setContentIntent(open)
          .setFullScreenIntent(open, true)
          .addAction(0, ctx.getString(R.string.kith_call_decline), decline)
          .build()
      ctx.getSystemService(NotificationManager::class.java).notify(CallActionReceiver.NOTIF_CALL, n)
    }

    fun cancelCall(ctx: Context) {
      ctx.getSystemService(NotificationManager::class.java).cancel(CallActionReceiver.NOTIF_CALL)
    }

    // Channels exist from API 26; creating one again is a no-op.
    private fun channel(ctx: Context, id: String, name: String, importance: Int) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(id, name, importance))
      }
    }
  }
}
