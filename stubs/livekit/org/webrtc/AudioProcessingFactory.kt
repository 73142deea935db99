// Stand-in for WebRTC's call audio pipeline (native code for Android only): the audio processing
// a call's capture path runs through.
package livekit.org.webrtc

import java.nio.ByteBuffer

interface AudioProcessingFactory {
  /** One captured 10 ms frame: [numFrames] mono float samples in [buffer], processed in place. */
  fun processCapture(sampleRateHz: Int, buffer: ByteBuffer, numFrames: Int)
}
