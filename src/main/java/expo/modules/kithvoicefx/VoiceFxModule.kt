/*
 * Exposes "KithVoiceFx" to JS by wiring three back ends: a PreviewEngine built in OnCreate,
 * VoiceNoteCodec for whole notes, and CallHook for the call path. Preview functions run
 * synchronously against that one engine, and its level and end callbacks become the two declared
 * events. renderNote reads the input, renders it and writes the result to a new m4a in the cache
 * dir. Every engine or codec call goes through coded, so its failures reach JS as a CodedException
 * carrying the failure's own code.
 */
package expo.modules.kithvoicefx

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Voice effects for JS: the in-memory preview take (record, play rendered, discard), the voice
 * note render (m4a in, m4a out) and the controls of the call-path capture processor.
 */
class VoiceFxModule : Module() {
  /**
   * Assigned only in OnCreate, so any preview function or OnDestroy that ran before it would throw
   * UninitializedPropertyAccessException.
   */
  private lateinit var engine: PreviewEngine

  /**
   * Read again on each access, so it throws ReactContextLost once the React context is gone
   * instead of holding a dead one.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("KithVoiceFx")
      Events("onPreviewLevel", "onPreviewEnd")

      OnCreate {
        // The event map keys here are the field names JS receives.
        engine = PreviewEngine(context).apply {
          onLevel = { level, ms -> sendEvent("onPreviewLevel", mapOf("level" to level, "ms" to ms)) }
          onEnd = { phase, reason, durationMs, peakDb ->
            sendEvent(
              "onPreviewEnd",
              mapOf("phase" to phase, "reason" to reason, "durationMs" to durationMs, "peakDb" to peakDb),
            )
          }
        }
      }

      Function("previewRecord") { maxMs: Int -> coded { engine.record(maxMs) } }
      Function("previewStop") {
        // stop's result is destructured into its first two components.
        val (durationMs, peakDb) = coded { engine.stop() }
        mapOf("durationMs" to durationMs, "peakDb" to peakDb)
      }
      Function("previewPlay") { pitch: Int, formant: Int, texture: Int ->
        val (durationMs, renderMs, maxFrameUs) = coded { engine.play(pitch, formant, texture) }
        mapOf("durationMs" to durationMs, "renderMs" to renderMs, "maxFrameUs" to maxFrameUs)
      }
      Function("previewDiscard") { engine.discard() }
      // Not wrapped in coded, as reading the flag has no failure code to pass on.
      Function("previewHasClip") { engine.hasClip }

      // Runs on the module queue: decoding, rendering and encoding a note can take seconds.
      AsyncFunction("renderNote") { uri: String, pitch: Int, formant: Int, texture: Int ->
        // Both file:// and content:// uris open through the content resolver.
        val input = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        // The whole input is in memory before processing; a codec failure surfaces with its code,
        // and no output file has been created yet.
        val note = coded { VoiceNoteCodec.process(context, input, pitch, formant, texture) }
        // createTempFile picks a fresh name on each call, so repeated renders never overwrite each
        // other; nothing here deletes the file.
        val file = File.createTempFile("voicefx-note-", ".m4a", context.cacheDir)
        file.writeBytes(note.bytes)
        mapOf(
          "uri" to Uri.fromFile(file).toString(), "durationMs" to note.durationMs,
          "renderMs" to note.renderMs, "maxFrameUs" to note.maxFrameUs,
        )
      }

      // Call controls go straight to CallHook and never touch engine, so they work whatever the
      // preview state.
      Function("callArm") { pitch: Int, formant: Int, texture: Int -> CallHook.arm(pitch, formant, texture) }
      Function("callSetParams") { pitch: Int, formant: Int, texture: Int ->
        CallHook.setParams(pitch, formant, texture)
      }
      Function("callSetBypass") { on: Boolean -> CallHook.setBypass(on) }
      Function("callSetSilent") { on: Boolean -> CallHook.setSilent(on) }
      Function("callRaiseFault") { CallHook.raiseFault() }
      Function("callStatus") { CallHook.status() }

      // Drops any take or playback the engine still holds when the module goes away.
      OnDestroy { engine.discard() }
    }

  /** Engine and codec failures reach JS with their reason code. */
  private inline fun <T> coded(body: () -> T): T =
    try {
      // Only the two failure types below are converted; any other exception propagates unchanged.
      body()
    } catch (e: PreviewEngine.Failure) {
      throw CodedException(e.code, e.message, e)
    } catch (e: VoiceFxFailure) {
      throw CodedException(e.code, e.message, e)
    }
}
