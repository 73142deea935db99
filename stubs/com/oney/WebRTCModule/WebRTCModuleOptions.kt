// Stand-in for the WebRTC module (the call engine's audio pipeline, native code for Android only):
// its options hook, and the capture path that builds its audio processing through that hook.
package com.oney.WebRTCModule

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import livekit.org.webrtc.AudioProcessingFactory

class WebRTCModuleOptions {
  @JvmField var audioProcessingFactoryFactory: Callable<AudioProcessingFactory>? = null

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic fun getInstance() = instance
  }
}

/** A call's capture path: built as a call starts, it asks the hook for its audio processing. */
class CaptureAudioPipeline(private val sampleRateHz: Int) {
  val factory: AudioProcessingFactory? = WebRTCModuleOptions.getInstance().audioProcessingFactoryFactory?.call()

  /** Runs one frame of captured mono samples through the processing and returns what is sent. */
  fun capture(samples: FloatArray): FloatArray {
    val buffer = ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder())
    buffer.asFloatBuffer().put(samples)
    factory?.processCapture(sampleRateHz, buffer, samples.size)
    return FloatArray(samples.size).also { buffer.asFloatBuffer().get(it) }
  }
}
