package expo.modules.kithvoicefx

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The tests' stand-in for a phone's extractor (named in robolectric.properties): it reads the file it is
 * opened on, as the tests write m4a: a "mime rate channels durationUs" line, then the track's bitstream.
 */
@Implements(MediaExtractor::class)
class PhoneMediaExtractor : ShadowMediaExtractor() {
  @Implementation
  override fun setDataSource(path: String) {
    val bytes = File(path).readBytes()
    val head = bytes.indexOf('\n'.code.toByte()).coerceAtLeast(0)
    val (mime, rate, channels, us) = String(bytes, 0, head).split(' ').takeIf { it.size == 4 }
      ?: throw IOException("not a media file")
    val format = MediaFormat.createAudioFormat(mime, rate.toInt(), channels.toInt())
    format.setLong(MediaFormat.KEY_DURATION, us.toLong())
    addTrack(DataSource.toDataSource(path), format, bytes.copyOfRange(head + 1, bytes.size))
    super.setDataSource(path)
  }
}
