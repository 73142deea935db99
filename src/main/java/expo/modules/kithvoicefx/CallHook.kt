package expo.modules.kithvoicefx

import android.util.Log
import java.nio.ByteBuffer
import livekit.org.webrtc.ExternalAudioProcessingFactory

/**
 * Owns the call-path pipeline: the external capture post-processor.
 *
 * The processor is installed once from the WebRTC module's audio processing factory hook and
 * starts bypassed; [arm] toggles the bypass flag depending on whether any effect is engaged.
 */
object CallHook : ExternalAudioProcessingFactory.AudioProcessing {
  @Volatile var installed = false
  @Volatile var factory: ExternalAudioProcessingFactory? = null
  @Volatile private var attached = false

  /** Called once from the Application's WebRTC module options factory. */
  fun prepare(): Boolean = nativePrepare()

  // — AudioProcessing callbacks (WebRTC internal) —
  override fun initialize(sampleRateHz: Int, numChannels: Int) {
    nativeInitialize(sampleRateHz)
  }

  override fun reset(newRate: Int) {
    nativeInitialize(newRate)
  }

  /**
   * Only the frame count reaches native code; numBands is not passed on.
   */
  override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
    nativeProcess(buffer, numFrames)
  }

  // — Module-thread gate controls —
  fun arm(pitch: Int, formant: Int, texture: Int) {
    // Native params update first, so they take effect even when the factory is absent.
    nativeArm(pitch, formant, texture)
    // Dry means no effect is engaged, e.g. (0, 0, 2) is dry but (0, 0, 1) is not, since texture 1
    // counts as an effect.
    val dry = (pitch == 0 && formant == 0 && texture != 1)
    // Factory is null until the hook installs a prepared processor; the bypass flag is then left
    // alone.
    val f = factory ?: return
    // Skips redundant bypass toggles and log lines when arm() is repeated with the same
    // engagement.
    if (attached == !dry) return // desired state already holds
    if (dry) {
      // No effect engaged: bypass the processor.
      f.setBypassFlagForCapturePost(true)
      attached = false
    } else {
      // Effect engaged: let the processor run.
      f.setBypassFlagForCapturePost(false)
      attached = true
    }
    Log.i("voicefx", if (dry) "capture processor detached" else "capture processor attached")
  }

  fun setParams(pitch: Int, formant: Int, texture: Int) = nativeSetParams(pitch, formant, texture)

  fun setBypass(on: Boolean) = nativeSetBypass(on)

  fun setSilent(on: Boolean) = nativeSetSilent(on)

  /** Fault injection for tests. */
  fun raiseFault() = nativeRaiseFault()

  /**
   * Slot order is fixed by nativeStatus: frames, faults, lastRate, maxFrameUs, over5.
   */
  fun status(): Map<String, Any> {
    val out = DoubleArray(5)
    nativeStatus(out)
    return mapOf(
      "frames" to out[0], "faults" to out[1].toInt(), "lastRate" to out[2].toInt(),
      "maxFrameUs" to out[3], "over5" to out[4].toInt(), "installed" to installed
    )
  }

  @JvmStatic private external fun nativePrepare(): Boolean
  @JvmStatic private external fun nativeInitialize(rate: Int)
  @JvmStatic private external fun nativeProcess(buffer: ByteBuffer, frames: Int)
  @JvmStatic private external fun nativeArm(pitch: Int, formant: Int, texture: Int)
  @JvmStatic private external fun nativeSetParams(pitch: Int, formant: Int, texture: Int)
  @JvmStatic private external fun nativeSetBypass(on: Boolean)
  @JvmStatic private external fun nativeSetSilent(on: Boolean)
  @JvmStatic private external fun nativeRaiseFault()
  @JvmStatic private external fun nativeStatus(out: DoubleArray)

  /**
   * Runs on first touch of the object, so every native call finds the library loaded.
   */
  init {
    System.loadLibrary("kithvoicefx")
  }
}
