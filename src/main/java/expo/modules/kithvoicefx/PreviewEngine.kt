package expo.modules.kithvoicefx

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Records one short mono take in memory and plays it back rendered through the native voice effect.
 *
 *   record(maxMs)   play(pitch, formant, texture)
 *   stop() → (clipDurationMs, peakDb)   discard()   hasClip
 */
class PreviewEngine(private val context: Context) {
  /** Failure carrying a reason code. */
  class Failure(val code: String) : Exception(code)

  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private val lock = Any()

  // — capture —
  private var record: AudioRecord? = null
  private var reader: Thread? = null
  private var clip = FloatArray(0)
  private var count = 0
  private var rate = RATE
  private var peak = 0f

  @Volatile private var recording = false

  // — playback —
  private var track: AudioTrack? = null
  private var focus: AudioFocusRequest? = null
  private var generation = 0

  /** Input level (0..1) and recorded milliseconds, at most about every 66 ms. */
  var onLevel: ((Float, Int) -> Unit)? = null
  /** (phase, reason, clip duration ms, peak dBFS) when recording or playback ends. */
  var onEnd: ((String, String, Int?, Double?) -> Unit)? = null

  val hasClip: Boolean
    get() = synchronized(lock) { count > 0 && !recording }

  fun record(maxMs: Int) {
    refuseDuringCall()
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw Failure("no_permission")
    }
    synchronized(lock) { if (recording || track != null) throw Failure("busy") }
    // Bumps the generation, so a play() still rendering the old take aborts.
    wipe() // a new take replaces the old one

    // Prefer 48 kHz mono; fall back to 16 kHz.
    val opened = open(RATE) ?: open(FALLBACK_RATE) ?: throw Failure("unavailable")
    val (rec, sampleRate) = opened

    // maxMs is clamped to 1000..8000, so 20000 gives 8000 ms, or 384000 samples at 48 kHz.
    val cap = (sampleRate * (maxMs.coerceIn(MIN_MS, MAX_MS) / 1000.0)).toInt()
    synchronized(lock) {
      rate = sampleRate
      clip = FloatArray(cap)
      count = 0
      peak = 0f
      record = rec
      recording = true
    }
    try {
      rec.startRecording()
    } catch (_: Exception) {
      synchronized(lock) { recording = false; record = null }
      rec.release()
      throw Failure("session")
    }
    val thread = Thread({ read(rec, sampleRate) }, "kith-voicefx-preview")
    thread.start()
    reader = thread
  }

  private fun open(r: Int): Pair<AudioRecord, Int>? {
    val min = AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (min <= 0) return null
    return try {
      val rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION, r, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(min, r / 10 * 2),
      )
      if (rec.state != AudioRecord.STATE_INITIALIZED) {
        rec.release()
        null
      } else {
        rec to r
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun read(rec: AudioRecord, r: Int) {
    // 480 samples at 48 kHz, 160 at 16 kHz.
    val buf = ShortArray(r / 100) // 10 ms reads
    var lastLevel = 0L
    while (recording) {
      val n = rec.read(buf, 0, buf.size)
      // Zero or negative reads are skipped while the loop keeps polling until recording clears.
      if (n <= 0) continue
      var finished = false
      var rms: Float
      var heardMs: Int
      var sum = 0f
      synchronized(lock) {
        // Once the clip is full, further samples are dropped.
        val take = minOf(n, clip.size - count)
        for (i in 0 until take) {
          val v = buf[i] / 32768f
          clip[count + i] = v
          sum += v * v
          peak = maxOf(peak, abs(v))
        }
        count += take
        finished = count >= clip.size
        heardMs = (count * 1000L / r).toInt()
        rms = sqrt(sum / n)
      }
      val now = System.currentTimeMillis()
      // Throttles level callbacks to about 15 per second.
      if (now - lastLevel > 66) {
        lastLevel = now
        onLevel?.invoke(minOf(1f, rms * 4f), heardMs)
      }
      if (finished) {
        // Teardown runs on the main thread; this thread just exits, so the join there returns at
        // once.
        main.post { finishRecording("max") }
        return
      }
    }
  }

  /** Stop capture; clip stays available for playback. Returns (clip duration ms, peak dBFS). */
  fun stop(): Pair<Int, Double> {
    if (recording) return finishRecording(null)
    // Not recording: cut any playback instead.
    stopTrack(null)
    return stats()
  }

  private fun finishRecording(reason: String?): Pair<Int, Double> {
    val rec = synchronized(lock) {
      // Already finished: returns the current stats, so repeated calls are harmless.
      val r = record ?: return@finishRecording stats()
      record = null
      recording = false
      r
    }
    try {
      rec.stop()
    } catch (_: Exception) {
      // already stopped
    }
    rec.release()
    // Bounded wait; after stop() the reader sees recording false within one read.
    reader?.join(200)
    reader = null
    val s = stats()
    // A null reason means the caller gets the stats directly, with no onEnd callback.
    if (reason != null) onEnd?.invoke("record", reason, s.first, s.second)
    return s
  }

  private fun stats(): Pair<Int, Double> = synchronized(lock) {
    // 240000 samples at 48000 Hz gives 5000 ms.
    val ms = (count * 1000L / rate).toInt()
    // Silence floors at -120 dBFS; a peak of 0.5 gives about -6.02 dBFS.
    val db = if (peak <= 0f) -120.0 else 20 * log10(peak.toDouble())
    ms to db
  }

  /** Render the parked take through the engine at these params and play it. */
  fun play(pitch: Int, formant: Int, texture: Int): Triple<Double, Double, Double> {
    refuseDuringCall()
    val (src, r, gen) = synchronized(lock) {
      if (recording) throw Failure("busy")
      if (count == 0) throw Failure("no_clip")
      // Copies the take and snapshots the generation so rendering runs outside the lock.
      Triple(clip.copyOf(count), rate, generation)
    }
    stopTrack(null) // replace any previous playback
    val report = DoubleArray(2)
    val out = VoiceFxNative.render(src, r, pitch, formant, texture, report)
    src.fill(0f)
    if (out == null) throw Failure("no_memory")
    // Render + conversion run outside the lock; clear can win the race meanwhile.
    // Re-check before touching the track so a cleared take is never played.
    val n = out.size
    val pcm = ShortArray(n)
    // Clamps to [-1, 1], then scales: 1.0 becomes 32767 and -1.0 becomes -32767.
    for (i in 0 until n) pcm[i] = (max(-1f, min(1f, out[i])) * 32767).toInt().toShort()
    out.fill(0f)
    synchronized(lock) { if (generation != gen) {
      pcm.fill(0)
      throw Failure("session")
    } }

    // Refuse if a call has started since the entry guard.
    refuseDuringCall()
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    // Focus is held only while the clip plays; losing it interrupts the preview.
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attrs)
      .setOnAudioFocusChangeListener({ c -> if (c < 0) interrupted() }, main)
      .build()
    if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      pcm.fill(0)
      throw Failure("session")
    }
    val newTrack = try {
      AudioTrack.Builder()
        .setAudioAttributes(attrs)
        .setAudioFormat(
          AudioFormat.Builder().setSampleRate(r).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(n * 2)
        .build()
    } catch (_: Exception) {
      audio.abandonAudioFocusRequest(request)
      pcm.fill(0)
      throw Failure("session")
    }
    newTrack.write(pcm, 0, n)
    pcm.fill(0) // the track holds its own copy now
    // The marker sits on the last frame; maxOf keeps it at least 1 for a one-sample clip.
    newTrack.setNotificationMarkerPosition(maxOf(1, out.size - 1))
    newTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
      override fun onMarkerReached(t: AudioTrack) {
        stopTrack("ended")
      }
      override fun onPeriodicNotification(t: AudioTrack) {}
    }, main)
    // Committing under the lock means a wipe lands either before this, and aborts it, or after,
    // and stopTrack finds the track.
    synchronized(lock) {
      if (generation != gen) { // cleared while building: abort before it can sound
        newTrack.release()
        audio.abandonAudioFocusRequest(request)
        throw Failure("session")
      }
      track = newTrack
      focus = request
      newTrack.play()
    }
    // 96000 samples at 48 kHz gives 2000 ms.
    return Triple(out.size * 1000.0 / r, report[1], report[0])
  }

  private fun stopTrack(reason: String?) {
    val (t, f) = synchronized(lock) {
      // Nothing playing: returns without a callback.
      val current = track ?: return
      val focusNow = focus
      track = null
      focus = null
      current to focusNow
    }
    try {
      t.stop()
    } catch (_: Exception) {
      // already stopped
    }
    t.release()
    f?.let(audio::abandonAudioFocusRequest)
    if (reason != null) onEnd?.invoke("play", reason, null, null)
  }

  /** Audio focus lost: stop everything, forget the take and report "interrupted". */
  private fun interrupted() {
    // State is captured first because the teardown below clears both flags. Those calls pass null,
    // so only "interrupted" is reported.
    val wasRecording = recording
    val wasPlaying = synchronized(lock) { track != null }
    finishRecording(null)
    stopTrack(null)
    wipe()
    if (wasRecording) onEnd?.invoke("record", "interrupted", null, null)
    if (wasPlaying) onEnd?.invoke("play", "interrupted", null, null)
  }

  /** Cut audio and forget the take. Idle no-op. */
  fun discard() {
    finishRecording(null)
    stopTrack(null)
    wipe()
  }

  private fun wipe() {
    synchronized(lock) {
      ++generation // any in-flight play() now refuses at commit time
      clip.fill(0f)
      clip = FloatArray(0)
      count = 0
      peak = 0f
    }
  }

  /** Refuses to record or play while a call holds the audio mode. */
  private fun refuseDuringCall() {
    val m = audio.mode
    // MODE_IN_COMMUNICATION also covers VoIP calls, including this app's own.
    if (m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION) {
      throw Failure("call_active")
    }
  }

  companion object {
    const val RATE = 48_000
    const val FALLBACK_RATE = 16_000
    const val MIN_MS = 1_000
    const val MAX_MS = 8_000
  }
}
