package expo.modules.kithwake

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlin.math.sin

/**
 * Keeps a continuous, looping AudioTrack playing: a 440 Hz tone at an amplitude of two out of
 * 32767, far below anything audible.
 *
 * Every state change is one line in the wake log (on | restart N | stopped | refused | off).
 */
internal class HarmonyKeepAlive {
  private var track: AudioTrack? = null

  @Volatile private var closed = false

  private var lastHead = -1
  private var stalls = 0
  private var restarts = 0
  private var announced: String? = null

  // Rebuilds back off from 15 s to 5 min.
  private var nextAttemptUptime = 0L
  private var backoffMs = FIRST_RETRY_MS

  // Keeps the track alive: a healthy track long enough resets the backoff, a dead one is
  // released and rebuilt once the backoff window allows it.
  fun ensurePlaying(ctx: Context) {
    synchronized(this) {
      if (closed) return
      val now = SystemClock.uptimeMillis()
      val t = track
      if (t != null) {
        if (healthy(ctx, t)) {
          // Each rebuild zeroes healthySinceUptime, so the ten minutes count from the first
          // healthy check of the current track.
          if (healthySinceUptime == 0L) healthySinceUptime = now
          if (now - healthySinceUptime >= RESET_AFTER_MS) {
            backoffMs = FIRST_RETRY_MS
            nextAttemptUptime = 0L
          }
          note(ctx, true, "on", "")
          return
        }
        // Reports not playing or the head is frozen: release it so it gets rebuilt, but only
        // once the backoff window has passed.
        note(ctx, false, "stopped", "")
        // While the window is closed the unhealthy track is kept and checked again on the next
        // call.
        if (now < nextAttemptUptime) return
        release()
      }
      if (now < nextAttemptUptime) return
      rebuild(ctx, now)
    }
  }

  // Resets the backoff; rebuilds when forced or when there is no track.
  fun restart(ctx: Context, force: Boolean) {
    synchronized(this) {
      if (closed) return
      backoffMs = FIRST_RETRY_MS
      nextAttemptUptime = 0L
      // Without force an existing track stays; only the backoff is reset.
      if (!force && track != null) return
      release()
      rebuild(ctx, SystemClock.uptimeMillis())
    }
  }

  fun halt(ctx: Context) {
    synchronized(this) {
      if (track == null) return
      release()
      // Fresh backoff for the next start.
      nextAttemptUptime = 0L
      backoffMs = FIRST_RETRY_MS
      note(ctx, false, "off", "")
    }
  }

  fun markClosed() {
    // Lock-free, so it takes effect while another thread holds the lock inside rebuild; that
    // rebuild then releases what it built.
    closed = true
    playing = false
  }

  fun close() {
    synchronized(this) {
      closed = true
      release()
      playing = false
    }
  }

  private fun rebuild(
    ctx: Context,
    now: Long,
  ) {
    // The backoff advances before the build, so a refused build also waits: 15 s, then 30, 60,
    // 120, 240, then capped at 300 s.
    nextAttemptUptime = now + backoffMs
    backoffMs = minOf(backoffMs * 2, MAX_BACKOFF_MS)
    val built = runCatching { build() }.onFailure {
      Log.i(TAG, "keep-alive refused: $it")
    }.getOrNull()
    if (closed) {
      // Closed while it was being created: nothing else would ever release it.
      runCatching { built?.release() }
      return
    }
    if (built == null) {
      note(ctx, false, "refused", "")
      return
    }
    track = built
    lastHead = -1
    stalls = 0
    healthySinceUptime = 0L
    // announced is null only before the first note, so the first build counts no restart and every
    // later rebuild does.
    if (announced != null) restarts++
    WakeLog.mark(ctx, "keepalive")
    // Cleared so the following note always logs, even when the previous entry was also "on".
    announced = null
    note(ctx, true, "on", if (restarts > 0) "restart $restarts" else "")
    // A markClosed that lands after the check above: release here, as nothing else would.
    if (closed) {
      release()
      playing = false
    }
  }

  private var healthySinceUptime = 0L

  private fun healthy(
    ctx: Context,
    t: AudioTrack,
  ): Boolean {
    if (t.playState != AudioTrack.PLAYSTATE_PLAYING) return false
    // If the mode can't be read it is treated as normal, so the head check still applies.
    val mode =
      runCatching {
        ctx.getSystemService(AudioManager::class.java).mode
      }.getOrDefault(AudioManager.MODE_NORMAL)
    if (mode != AudioManager.MODE_NORMAL) {
      // Outside the normal audio mode (e.g. a call) the head may not move; count it as healthy
      // and don't accumulate stalls.
      lastHead = -1
      stalls = 0
      return true
    }
    val head = runCatching { t.playbackHeadPosition }.getOrDefault(-1)
    // An unreadable head (-1) on two checks in a row also counts as a stall.
    stalls = if (head != lastHead) 0 else stalls + 1
    lastHead = head
    // Two consecutive checks without head movement count as dead.
    return stalls < 2
  }

  // Logs only when the state changes.
  private fun note(
    ctx: Context,
    on: Boolean,
    what: String,
    detail: String,
  ) {
    playing = on
    if (announced == what) return
    announced = what
    WakeLog.add(ctx, "keepalive", if (detail.isNotEmpty()) "$what, $detail" else what)
  }

  private fun release() {
    val t = track ?: return
    track = null
    runCatching { t.stop() }
    runCatching { t.release() }
  }

  /**
   * One second of a 440 Hz tone at amplitude two, in a static buffer looped forever.
   */
  private fun build(): AudioTrack {
    // RATE 16-bit mono samples take RATE * 2 bytes, matching the buffer size below: 8000 samples,
    // 16000 bytes, one second.
    val samples = ShortArray(RATE)
    for (i in samples.indices) {
      samples[i] = (AMPLITUDE * sin(2.0 * Math.PI * TONE_HZ * i / RATE)).toInt().toShort()
    }
    val t =
      AudioTrack.Builder().setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
          .build(),
      ).setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      ).setBufferSizeInBytes(RATE * 2)
      .setTransferMode(AudioTrack.MODE_STATIC)
      .build()
    // Any failed check releases the half-built track before rethrowing, so rebuild never keeps a
    // track that is not playing.
    return try {
      val wrote = t.write(samples, 0, samples.size)
      check(wrote == samples.size) { "short write" }
      check(t.state == AudioTrack.STATE_INITIALIZED) { "not initialized (${t.state})" }
      // The loop end is in frames and -1 loops forever; in static mode the data must be written
      // before loop points and play.
      check(t.setLoopPoints(0, samples.size, -1) == AudioTrack.SUCCESS) { "loop points refused" }
      t.play()
      check(t.playState == AudioTrack.PLAYSTATE_PLAYING) { "not playing (${t.playState})" }
      t
    } catch (e: Exception) {
      runCatching { t.release() }
      throw e
    }
  }

  companion object {
    private const val TAG = "KithWake"
    private const val RATE = 8000
    private const val TONE_HZ = 440

    // Int16 peak.
    private const val AMPLITUDE = 2.0

    private const val FIRST_RETRY_MS = 15_000L
    private const val MAX_BACKOFF_MS = 5 * 60_000L

    // Ten minutes of continuous health resets the backoff.
    private const val RESET_AFTER_MS = 10 * 60_000L

    // True while the keep-alive track is believed to be playing.
    @Volatile internal var playing = false

    private val CONTAINER_DISPLAY = Regex("""^System \d+(\.\d+){3}\(""")
    private const val ANCO_IME = "com.huawei.inputmethod.anco"

    @Volatile
    private var container: Boolean? = null

    // True on a Huawei/Honor device whose display id has the "System a.b.c.d(" form or that has
    // the ANCO input method installed. Cached after the first answer.
    fun inContainer(ctx: Context): Boolean {
      container?.let { return it }
      // The package lookup runs only when brand or manufacturer matches and the display id does
      // not.
      val hit =
        arrayOf(Build.BRAND, Build.MANUFACTURER).any {
          (it.equals("huawei", ignoreCase = true) || it.equals("honor", ignoreCase = true)) &&
            (CONTAINER_DISPLAY.containsMatchIn(Build.DISPLAY) || hasAncoIme(ctx))
        }
      container = hit
      return hit
    }

    // Current media stream volume, or -1 when it cannot be read.
    fun mediaVolume(ctx: Context): Int =
      runCatching {
        ctx.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC)
      }.getOrDefault(-1)

    // Whether the ANCO input method package is installed.
    fun hasAncoIme(ctx: Context): Boolean =
      runCatching {
        // getPackageInfo throws for an absent package, which isSuccess turns into false.
        ctx.packageManager.getPackageInfo(ANCO_IME, 0)
      }.isSuccess
  }
}
