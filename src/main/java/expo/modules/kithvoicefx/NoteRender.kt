package expo.modules.kithvoicefx

/**
 * Result of one render: the clip bytes and the native render report.
 */
class NoteRender(
  val bytes: ByteArray,
  val durationMs: Double,
  val renderMs: Double,
  val maxFrameUs: Double,
)
