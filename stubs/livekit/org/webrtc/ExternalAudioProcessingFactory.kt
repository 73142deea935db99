// Stand-in for WebRTC's call audio pipeline (native code for Android only): a factory whose capture
// post-processor is supplied from outside and can be bypassed.
package livekit.org.webrtc

import java.nio.ByteBuffer

class ExternalAudioProcessingFactory : AudioProcessingFactory {
  interface AudioProcessing {
    fun initialize(sampleRateHz: Int, numChannels: Int)

    fun reset(newRate: Int)

    fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer)
  }

  @Volatile private var capturePost: AudioProcessing? = null
  @Volatile private var bypassCapturePost = false
  private var rate = 0

  fun setCapturePostProcessing(processing: AudioProcessing?) {
    capturePost = processing
    rate = 0
  }

  fun setBypassFlagForCapturePost(bypass: Boolean) {
    bypassCapturePost = bypass
  }

  override fun processCapture(sampleRateHz: Int, buffer: ByteBuffer, numFrames: Int) {
    val post = capturePost ?: return
    if (bypassCapturePost) return
    when (rate) {
      0 -> post.initialize(sampleRateHz, 1)
      sampleRateHz -> {}
      else -> post.reset(sampleRateHz)
    }
    rate = sampleRateHz
    post.process(1, numFrames, buffer)
  }
}
