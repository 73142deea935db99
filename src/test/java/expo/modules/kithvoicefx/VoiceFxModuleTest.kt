/*
 * Tests KithVoiceFx through the host: preview recording from a simulated 200 Hz microphone,
 * playback and discard, and refusal codes for permission, missing clip, busy and active call. It
 * also covers note rendering through AAC codecs registered as a phone lists them, the rejection
 * codes for unrenderable notes, and call-path arming through CallHook. Media files use the header
 * line plus 16-bit PCM that PhoneMediaExtractor parses.
 */
package expo.modules.kithvoicefx

import android.Manifest.permission.RECORD_AUDIO
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri
import com.oney.WebRTCModule.CaptureAudioPipeline
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.TestHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The module name passed to every host call.
 */
private const val M = "KithVoiceFx"
/**
 * Mime type used both for registering codecs and in test m4a headers.
 */
private const val AAC = "audio/mp4a-latm"

@RunWith(RobolectricTestRunner::class)
class VoiceFxModuleTest {
  /**
   * Lazy, so the host starts on first use inside a test; the call test resets CallHook and the
   * WebRTC factory before that.
   */
  private val h by lazy { TestHost() }

  /**
   * Null on success, otherwise the CodedException's code.
   */
  private fun code(f: String, vararg args: Any?) =
    try { h.call(M, f, *args); null } catch (e: CodedException) { e.code }

  @Test
  fun previewRecordsATakeAndPlaysItRendered() {
    shadowOf(h.app).grantPermissions(RECORD_AUDIO)
    // Carries across reads so the tone keeps its phase between buffers.
    var t = 0 // a 200 Hz tone at half scale
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, o: Int, n: Int, b: Boolean): Int {
          // 16384 is half of 32768 full scale, so the peak is 0.5 and 20·log10(0.5) ≈ -6.02 dB.
          for (i in o until o + n) a[i] = (16384 * sin(2 * PI * 200 * t++ / R48)).toInt().toShort()
          return n
        }
      }
    }
    h.call(M, "previewRecord", 1000.0)
    // Events are delivered through the main looper, so it has to run before the end shows up.
    h.until { h.events("onPreviewEnd").isNotEmpty() }
    val db = 20 * log10(0.5)
    assertEquals(mapOf("phase" to "record", "reason" to "max", "durationMs" to 1000, "peakDb" to db), h.events("onPreviewEnd")[0])
    // The first level report is stamped 10 ms into the take.
    assertEquals(10, h.events("onPreviewLevel")[0]!!["ms"])
    assertEquals(mapOf("durationMs" to 1000, "peakDb" to db), h.call(M, "previewStop"))
    assertEquals(true, h.call(M, "previewHasClip"))

    // Pitch 12 with formant and texture at 0.
    val played = h.call(M, "previewPlay", 12.0, 0.0, 0.0) as Map<*, *>
    assertEquals(1000.0, played["durationMs"])
    assertTrue(played["renderMs"] as Double > 0 && played["maxFrameUs"] as Double > 0)
    // the focus is held while the track plays, and given back when discard stops it
    val focus = shadowOf(h.app.getSystemService(AudioManager::class.java))
    val request = focus.lastAudioFocusRequest.audioFocusRequest
    assertNull(focus.lastAbandonedAudioFocusRequest)
    h.call(M, "previewDiscard")
    // The same focus request object is abandoned, showing discard released what play took.
    assertSame(request, focus.lastAbandonedAudioFocusRequest)
    assertEquals(false, h.call(M, "previewHasClip"))
  }

  @Test
  fun previewRefusesWithItsCodes() {
    // Asked before RECORD_AUDIO is granted.
    assertEquals("no_permission", code("previewRecord", 1000.0))
    shadowOf(h.app).grantPermissions(RECORD_AUDIO)
    assertEquals("no_clip", code("previewPlay", 0.0, 0.0, 0.0))
    // The main looper never runs in this test, so this take stays in progress for the busy checks.
    h.call(M, "previewRecord", 8000.0) // ends only once the main looper runs
    assertEquals("busy", code("previewRecord", 1000.0))
    assertEquals("busy", code("previewPlay", 0.0, 0.0, 0.0))
    h.app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_COMMUNICATION
    // With the audio mode set to in-communication, both calls refuse with call_active while the
    // take is still open.
    assertEquals("call_active", code("previewRecord", 1000.0))
    assertEquals("call_active", code("previewPlay", 0.0, 0.0, 0.0))
  }

  /** AAC codecs as a phone lists them; their stand-in bitstream is the PCM itself. */
  private fun phoneCodecs() {
    // A decoder and an encoder are registered, both under the AAC mime type at 48 kHz mono.
    for (encoder in listOf(false, true)) {
      val name = if (encoder) "c2.android.aac.encoder" else "c2.android.aac.decoder"
      val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(AAC, R48, 1))
        .setIsEncoder(encoder).build()
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build())
      // Each codec copies its input to its output, so decoding and encoding leave the PCM bytes
      // unchanged.
      val config = ShadowMediaCodec.CodecConfig(16384, 16384) { i, o -> o.put(i) }
      if (encoder) ShadowMediaCodec.addEncoder(name, config) else ShadowMediaCodec.addDecoder(name, config)
    }
  }

  /**
   * Header line matches what PhoneMediaExtractor splits; samples are scaled by 32767, so 0.5
   * becomes 16383.
   */
  private fun m4a(mime: String, us: Long, pcm: FloatArray) = "$mime $R48 1 $us\n".toByteArray() +
    ByteBuffer.allocate(pcm.size * 2).order(LITTLE_ENDIAN).apply { pcm.forEach { putShort((it * 32767).toInt().toShort()) } }.array()

  /**
   * Input is written to filesDir, so the cache dir holds only what renderNote produced.
   */
  private fun render(bytes: ByteArray, pitch: Double): Any? {
    val f = File(h.app.filesDir, "note.m4a").apply { writeBytes(bytes) }
    return h.await(h.host.callAsync(M, "renderNote", Uri.fromFile(f).toString(), pitch, 0.0, 0.0)).let { it.code ?: it.value }
  }

  @Test
  fun renderNoteRendersAnM4aIntoTheCache() {
    phoneCodecs()
    // 1_000_000 µs is one second, matching the 48000-sample sine.
    val r = render(m4a(AAC, 1_000_000, sine(200.0)), 12.0) as Map<*, *>
    val out = File(Uri.parse(r["uri"] as String).path!!)
    assertEquals(h.app.cacheDir, out.parentFile)
    assertEquals(1000.0, r["durationMs"])
    assertTrue(r["renderMs"] as Double > 0 && r["maxFrameUs"] as Double > 0)
    // As the encoder copies bytes, the output file's bytes are the rendered PCM itself.
    val pcm = ByteBuffer.wrap(out.readBytes()).order(LITTLE_ENDIAN).asShortBuffer()
    // Twelve semitones up doubles 200 Hz to 400 Hz, checked within 8 Hz.
    assertEquals(400.0, f0(FloatArray(pcm.remaining()) { pcm.get(it) / 32768f }, 300, 600), 8.0)
  }

  @Test
  fun renderNoteRejectsWhatItCannotRender() {
    phoneCodecs()
    assertEquals("unsupported_format", render(m4a("audio/mpeg", 1_000_000, sine(200.0)), 0.0))
    assertEquals("too_long", render(m4a(AAC, 301_000_000, sine(200.0)), 0.0))
    // No newline, so the header is empty, splits into one field and the extractor throws
    // IOException.
    assertEquals("decode", render("not a media file".toByteArray(), 0.0))
    // Checks that each failed render leaves neither an input nor an output file in the cache.
    assertArrayEquals(arrayOf<String>(), h.app.cacheDir.list()) // no input or output left behind
  }

  @Test
  fun callEffectIsInstalledAtStartBypassedAndArmedFromJs() {
    // Clearing installed and the factory lets the test see installation happen.
    CallHook.installed = false
    CallHook.arm(0, 0, 2) // CallHook outlives each app in this JVM: start from a disarmed hook
    WebRTCModuleOptions.getInstance().audioProcessingFactoryFactory = null
    fun status() = h.call(M, "callStatus") as Map<*, *>
    assertEquals(false, status()["installed"]) // until a call builds the factory
    // Building a call pipeline builds the factory, which installs the hook.
    val call = CaptureAudioPipeline(R48)
    assertEquals(true, status()["installed"])
    // 480 samples is 10 ms at 48 kHz.
    val x = sine(200.0, 480)
    // Texture 2 with pitch and formant 0 passes the frame through exactly.
    assertArrayEquals(x, call.capture(x), 0f)
    val frames = status()["frames"] as Double
    h.call(M, "callArm", 3.0, 0.0, 0.0)
    // By the tenth frame, pitch 3 has changed the output.
    assertFalse((1..10).map { call.capture(x) }.last().contentEquals(x))
    h.call(M, "callArm", 0.0, 0.0, 2.0)
    assertArrayEquals(x, call.capture(x), 0f)
    assertEquals(frames + 4800, status()["frames"])
  }
}
