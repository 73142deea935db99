/*
 * Checks the native voice renderer and the call hook directly on synthetic tones. Pitch, formant
 * and texture each get a test through render, measured with the autocorrelation f0 and a spectral
 * centroid. CallHook is then checked for pass-through when bypassed or faulted, for silence, and
 * for its frame and fault counters.
 */
package expo.modules.kithvoicefx

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sample rate shared by all voice tests in this package.
 */
const val R48 = 48_000

/**
 * Half-scale sine, one second long by default.
 */
fun sine(hz: Double, n: Int = R48) = FloatArray(n) { (0.5 * sin(2 * PI * hz * it / R48)).toFloat() }

/** The fundamental between [lo] and [hi] Hz: the lag of the strongest autocorrelation mid-clip. */
fun f0(x: FloatArray, lo: Int, hi: Int): Double {
  // The window starts a quarter of the way in, after any start-up transient.
  val s = x.size / 4
  // Lags span R48/hi..R48/lo; for 300..600 Hz that is 80..160 samples, and a 400 Hz tone peaks at
  // lag 120. Input needs at least s + 8192 + R48/lo samples.
  return R48.toDouble() / (R48 / hi..R48 / lo).maxBy { l -> (s until s + 8192).sumOf { x[it] * x[it + l].toDouble() } }
}

@RunWith(RobolectricTestRunner::class)
class VoiceFxNativeTest {
  @Test
  fun pitchMovesTheToneKeepsItsLengthAndFillsTheStats() {
    val stats = DoubleArray(2)
    // stats receives two values, both checked to be positive.
    val out = VoiceFxNative.render(sine(200.0), R48, 12, 0, 0, stats)!!
    assertEquals(R48, out.size)
    // +12 semitones doubles 200 Hz to 400 Hz.
    assertEquals(400.0, f0(out, 300, 600), 8.0)
    assertTrue(stats[0] > 0 && stats[1] > 0)
    // JS ints are clamped to -12..12
    assertArrayEquals(out, VoiceFxNative.render(sine(200.0), R48, 40, 0, 0, stats), 0f)
  }

  @Test
  fun formantMovesTheCentroidButNotTheFundamental() {
    // 150 Hz partials under a vowel-like envelope peaking at 600 Hz
    val x = FloatArray(R48) { i ->
      (1..25).sumOf { k -> exp(-((k * 150 - 600.0) / 400).pow(2)) * sin(2 * PI * k * 150 * i / R48) }.toFloat() / 3
    }
    // Formant +12 with pitch 0.
    val out = VoiceFxNative.render(x, R48, 0, 12, 0, DoubleArray(2))!!
    assertEquals(150.0, f0(out, 100, 300), 3.0)
    // Moving the envelope up must raise the centroid by more than 30% while f0 stays near 150 Hz.
    assertTrue(centroid(out) > 1.3 * centroid(x))
  }

  /**
   * Magnitude-weighted mean frequency over 50..6000 Hz in 50 Hz steps; the 4800-sample window (100
   * ms) holds whole cycles of every 50 Hz multiple.
   */
  private fun centroid(x: FloatArray): Double {
    var num = 0.0
    var den = 0.0
    for (f in 50..6000 step 50) {
      var re = 0.0
      var im = 0.0
      for (i in R48 / 4 until R48 / 4 + 4800) {
        re += x[i] * cos(2 * PI * f * i / R48)
        im += x[i] * sin(2 * PI * f * i / R48)
      }
      num += f * hypot(re, im)
      den += hypot(re, im)
    }
    return num / den
  }

  @Test
  fun dryGivesTheInputBackAndTextureOneChangesIt() {
    val x = sine(200.0)
    // Texture 0 and texture 2 both return the input within 1e-6.
    assertArrayEquals(x, VoiceFxNative.render(x, R48, 0, 0, 0, DoubleArray(2)), 1e-6f)
    assertArrayEquals(x, VoiceFxNative.render(x, R48, 0, 0, 2, DoubleArray(2)), 1e-6f)
    val t = VoiceFxNative.render(x, R48, 0, 0, 1, DoubleArray(2))!!
    assertEquals(R48, t.size)
    // Texture 1 must change more than 1% of the signal's energy.
    assertTrue(x.indices.sumOf { (t[it] - x[it]).toDouble().pow(2) } > 0.01 * x.sumOf { it * it.toDouble() })
  }

  @Test
  fun callHookPassesAudioThroughWhenBypassedOrFaultedAndSilencesIt() {
    // Snapshot first: CallHook's counters carry over from other tests in this JVM.
    val before = CallHook.status()
    assertTrue(CallHook.prepare())
    CallHook.initialize(R48, 1)
    CallHook.setBypass(false)
    CallHook.setSilent(false)
    CallHook.arm(12, 0, 0)
    val x = sine(200.0, 480) // 10 ms, two whole periods
    fun frame(): FloatArray {
      // A direct buffer in native byte order, as process reads floats in place.
      val b = ByteBuffer.allocateDirect(x.size * 4).order(ByteOrder.nativeOrder())
      b.asFloatBuffer().put(x)
      CallHook.process(1, x.size, b)
      return FloatArray(x.size).also { b.asFloatBuffer().get(it) }
    }
    assertFalse((1..10).map { frame() }.last().contentEquals(x))
    CallHook.setBypass(true)
    assertArrayEquals(x, frame(), 0f)
    CallHook.setBypass(false)
    CallHook.setSilent(true)
    // Silent outputs all zeros.
    assertArrayEquals(FloatArray(480), frame(), 0f)
    CallHook.setSilent(false)
    CallHook.raiseFault()
    // After a fault the frame passes through untouched until arm runs again.
    assertArrayEquals(x, frame(), 0f)
    CallHook.arm(12, 0, 0)
    assertFalse(frame().contentEquals(x))

    val s = CallHook.status()
    // Ten frames plus four single frames make 14 frames of 480 samples.
    assertEquals(before["frames"] as Double + 14 * 480, s["frames"])
    assertEquals(before["faults"] as Int + 1, s["faults"])
    assertEquals(R48, s["lastRate"])
    assertTrue(s["maxFrameUs"] as Double > 0)
  }
}
