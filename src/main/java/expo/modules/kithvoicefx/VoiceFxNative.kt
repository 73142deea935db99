package expo.modules.kithvoicefx

object VoiceFxNative {
  // Offline render of [pcm] at [rate]; null on native failure.
  // [stats] receives the native render report.
  @JvmStatic external fun render(
    pcm: FloatArray, rate: Int, pitch: Int, formant: Int,
    texture: Int, stats: DoubleArray
  ): FloatArray?

  init {
    // Loaded on first use, before render can be called.
    System.loadLibrary("kithvoicefx")
  }
}
