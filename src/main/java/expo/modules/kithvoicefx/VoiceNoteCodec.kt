/*
 * Converts an m4a voice note into mono float samples, runs them through the native renderer, and
 * encodes the result back into an AAC m4a at the same sample rate. process writes the input to a
 * uniquely named cache file. decode then pulls the first AAC track through a MediaCodec decoder.
 * encode feeds 16-bit PCM to an encoder whose output a MediaMuxer writes to a second cache file.
 * Codec-stage failures surface as VoiceFxFailure with a short reason code, and both codec loops
 * share one pattern: feed input until end of stream, drain output, and abandon after STALL_MS
 * without progress.
 */
package expo.modules.kithvoicefx

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Thin MediaCodec + MediaExtractor/MediaMuxer wrapper: AAC m4a → PCM, PCM → AAC
 * m4a, at the original sample rate. Guards: 5-minute cap (checked on produced
 * frames as well as the duration header), 64k-frame working buffer (grown as
 * needed), and a stall watchdog on the dequeue loops so a malformed stream can't
 * wedge the worker.
 */
object VoiceNoteCodec {

  private const val AAC = "audio/mp4a-latm"
  /**
   * Cap in seconds applied to the decoded frame count; at 48,000 Hz this is 14,400,000 frames.
   */
  private const val MAX_SECONDS = 300.0
  /**
   * Longest time a loop may go without queuing input or receiving output before it fails.
   */
  private const val STALL_MS = 5_000L
  /**
   * Each dequeue waits at most 10 ms, so the stall check runs often.
   */
  private const val TIMEOUT_US = 10_000L

  /** Full pipeline: AAC m4a bytes in → AAC m4a bytes out. */
  fun process(context: Context, input: ByteArray, pitch: Int, formant: Int, texture: Int): NoteRender {
    // A random suffix keeps concurrent calls from sharing cache files.
    val id = UUID.randomUUID().toString()
    val inFile = File(context.cacheDir, "voicefx-in-$id.m4a")
    val outFile = File(context.cacheDir, "voicefx-out-$id.m4a")
    try {
      try {
        inFile.writeBytes(input)
      } catch (e: Exception) {
        throw VoiceFxFailure("decode", e)
      }
      // The rate returned is the one the decoder last reported, and it is reused for rendering and
      // encoding.
      val (samples, rate) = decode(inFile)
      // Two-slot array filled by the native renderer; its slots go to NoteRender in reverse order.
      val outMs = DoubleArray(2)
      val rendered = try {
        // A null result is treated as an allocation failure, the same as an OutOfMemoryError.
        VoiceFxNative.render(samples, rate, pitch, formant, texture, outMs)
          ?: throw VoiceFxFailure("no_memory")
      } catch (e: OutOfMemoryError) {
        throw VoiceFxFailure("no_memory", e)
      }
      encode(rendered, rate, outFile)
      // Duration in milliseconds comes from the rendered length, e.g. 480,000 samples at 48,000 Hz
      // gives 10,000 ms.
      return NoteRender(outFile.readBytes(), rendered.size * 1000.0 / rate, outMs[1], outMs[0])
    } finally {
      // Both files are deleted on success and on failure alike.
      inFile.delete()
      outFile.delete()
    }
  }

  /**
   * If creating the named codec throws, falls back to the platform's default AAC encoder or
   * decoder for the MIME type.
   */
  private fun codec(name: String, encoder: Boolean): MediaCodec = try {
    MediaCodec.createByCodecName(name) // named Codec2 codec, else any AAC codec
  } catch (e: Exception) {
    if (encoder) MediaCodec.createEncoderByType(AAC) else MediaCodec.createDecoderByType(AAC)
  }

  /**
   * Decode the first AAC track to channel-averaged mono floats at the source
   * rate. Sample rate, channel count and PCM encoding are re-read on
   * INFO_OUTPUT_FORMAT_CHANGED; 16-bit and float PCM encodings both decode.
   */
  private fun decode(file: File): Pair<FloatArray, Int> {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      try {
        extractor.setDataSource(file.path)
      } catch (e: Exception) {
        throw VoiceFxFailure("decode", e)
      }
      // Only the first AAC track is used; any other tracks are ignored.
      var track = -1
      for (i in 0 until extractor.trackCount) {
        if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) == AAC) {
          track = i
          break
        }
      }
      if (track < 0) throw VoiceFxFailure("unsupported_format")
      extractor.selectTrack(track)
      val inFormat = extractor.getTrackFormat(track)

      // The duration is in microseconds, so 300,000,000 matches the 300-second cap; without the
      // key, only the produced-frame check applies.
      if (inFormat.containsKey(MediaFormat.KEY_DURATION) &&
        inFormat.getLong(MediaFormat.KEY_DURATION) > 300_000_000L
      ) {
        throw VoiceFxFailure("too_long")
      }
      // Container values, which an output format change may replace.
      var sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

      codec = codec("c2.android.aac.decoder", encoder = false)
      codec.configure(inFormat, null, null, 0)
      codec.start()

      // Starts at 65,536 frames and grows to at least double when full, so appends stay amortised.
      var out = FloatArray(65_536)
      var count = 0
      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var isFloat = false
      var lastProgress = SystemClock.elapsedRealtime()
      while (true) {
        // The timer resets on any accepted input buffer, output buffer or format change.
        if (SystemClock.elapsedRealtime() - lastProgress > STALL_MS) {
          throw VoiceFxFailure("decode")
        }
        if (!inputDone) {
          val idx = codec.dequeueInputBuffer(TIMEOUT_US)
          if (idx >= 0) {
            lastProgress = SystemClock.elapsedRealtime()
            val buf = codec.getInputBuffer(idx)!!
            val size = extractor.readSampleData(buf, 0)
            // A negative size means the extractor has run out of samples, so one empty
            // end-of-stream buffer is queued.
            if (size < 0) {
              codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              codec.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }
        val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
        if (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          lastProgress = SystemClock.elapsedRealtime()
        }
        when {
          outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val f = codec.outputFormat
            sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
              f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
          }
          outIdx >= 0 -> {
            val buf = codec.getOutputBuffer(outIdx)!!
            // Reads use native byte order and are confined to the valid region that info reports.
            buf.order(ByteOrder.nativeOrder())
            buf.position(info.offset)
            buf.limit(info.offset + info.size)
            val bytesPerSample = if (isFloat) 4 else 2
            // Frames per buffer, e.g. 4,096 bytes of stereo 16-bit PCM gives 4096 / (2 * 2) =
            // 1,024 frames.
            val frames = info.size / (bytesPerSample * channels)
            if (count + frames > out.size) {
              out = out.copyOf(max(out.size * 2, count + frames))
            }
            for (frame in 0 until frames) {
              var sum = 0f
              for (c in 0 until channels) {
                // Interleaved samples are read in order and averaged across channels; 16-bit
                // values are divided by 32768 to land in about -1 to 1.
                sum += if (isFloat) buf.float else buf.short / 32768f
              }
              out[count + frame] = sum / channels
            }
            codec.releaseOutputBuffer(outIdx, false)
            count += frames
            // The produced length is capped too, in case the duration header understated the stream.
            if (count > MAX_SECONDS * sampleRate) throw VoiceFxFailure("too_long")
            // End of stream is detected only on an output buffer, after its frames are counted.
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
          }
        }
      }
      // Validate the final output format before returning.
      if (sampleRate < 8_000 || sampleRate > 48_000 || channels < 1) {
        throw VoiceFxFailure("unsupported_format")
      }
      // Trims the working buffer to the frames actually decoded.
      return out.copyOf(count) to sampleRate
    } catch (e: VoiceFxFailure) {
      throw e
    } catch (e: OutOfMemoryError) {
      throw VoiceFxFailure("no_memory", e)
    } catch (e: Exception) {
      throw VoiceFxFailure("decode", e)
    } finally {
      // An exception from stop is swallowed so that release of the codec and extractor still runs.
      try {
        codec?.stop()
      } catch (_: Exception) {
      }
      codec?.release()
      extractor.release()
    }
  }

  /** Encode mono floats → AAC-LC m4a at the original [sampleRate]. */
  private fun encode(samples: FloatArray, sampleRate: Int, file: File) {
    var codec: MediaCodec? = null
    var muxer: MediaMuxer? = null
    // Both flags drive the finally block: started means the muxer was started, finished means it
    // was stopped after end of stream.
    var started = false
    var finished = false
    try {
      val format = MediaFormat.createAudioFormat(AAC, sampleRate, 1).apply {
        setInteger(
          MediaFormat.KEY_AAC_PROFILE,
          MediaCodecInfo.CodecProfileLevel.AACObjectLC,
        )
        // Mono AAC-LC at 64 kbps, with input buffers of up to 16,384 bytes requested.
        setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
      }
      codec = codec("c2.android.aac.encoder", encoder = true)
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      // MPEG-4 (m4a) container.
      muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      var track = -1
      val info = MediaCodec.BufferInfo()
      var pos = 0
      var inputDone = false
      var lastProgress = SystemClock.elapsedRealtime()
      while (true) {
        if (SystemClock.elapsedRealtime() - lastProgress > STALL_MS) {
          throw VoiceFxFailure("encode")
        }
        if (!inputDone) {
          val idx = codec.dequeueInputBuffer(TIMEOUT_US)
          if (idx >= 0) {
            lastProgress = SystemClock.elapsedRealtime()
            val buf = codec.getInputBuffer(idx)!!
            buf.order(ByteOrder.nativeOrder())
            buf.clear()
            // Each sample takes two bytes, so n is the smaller of the buffer's room in shorts and
            // the samples left; once pos reaches the end, n is 0.
            val n = min(buf.remaining() / 2, samples.size - pos)
            // Presentation time in microseconds from the sample index, e.g. pos 48,000 at 48,000
            // Hz gives 1,000,000.
            val pts = pos * 1_000_000L / sampleRate
            if (n <= 0) {
              codec.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              for (i in 0 until n) {
                // Clamping before scaling by 32767 keeps out-of-range floats from wrapping when
                // converted to a short.
                buf.putShort((samples[pos + i].coerceIn(-1f, 1f) * 32767f).toInt().toShort())
              }
              codec.queueInputBuffer(idx, 0, n * 2, pts, 0)
              pos += n
            }
          }
        }
        val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
        if (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          lastProgress = SystemClock.elapsedRealtime()
        }
        when {
          outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            // The muxer can add its track and start only once the encoder reports its output
            // format.
            track = muxer.addTrack(codec.outputFormat)
            muxer.start()
            started = true
          }
          outIdx >= 0 -> {
            val buf = codec.getOutputBuffer(outIdx)!!
            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              info.size = 0 // config came through INFO_OUTPUT_FORMAT_CHANGED
            }
            // Output produced before the muxer has started is dropped.
            if (info.size > 0 && started) {
              buf.position(info.offset)
              buf.limit(info.offset + info.size)
              muxer.writeSampleData(track, buf, info)
            }
            codec.releaseOutputBuffer(outIdx, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              // Reaching end of stream with no format change leaves no track to finalise.
              if (!started) throw VoiceFxFailure("encode")
              muxer.stop()
              finished = true
              break
            }
          }
        }
      }
    } catch (e: VoiceFxFailure) {
      throw e
    } catch (e: Exception) {
      throw VoiceFxFailure("encode", e)
    } finally {
      try {
        codec?.stop()
      } catch (_: Exception) {
      }
      codec?.release()
      // On an error after start, stop is still attempted so the container is closed before
      // release.
      if (started && !finished) {
        try {
          muxer?.stop() // tolerate a failed stop()
        } catch (_: Exception) {
        }
      }
      muxer?.release()
    }
  }
}
