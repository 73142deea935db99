package expo.modules.kithvoicefx

/**
 * Result of one render: the clip bytes and the native render report.
 */
class NoteRender(
  val bytes: ByteArray,
  val durationMs: kotlin.Double,
  val renderMs: kotlin.Double,
  val maxFrameUs: kotlin.Double,
)
