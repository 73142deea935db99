package expo.modules.kithpicker

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import java.io.File

/**
 * The image engine PictureSelector needs to draw its gallery: decodes each picture with
 * BitmapFactory, downsampled to about the size asked for. Nothing is drawn for what BitmapFactory
 * can't read (videos, missing files).
 */
object BitmapImageEngine : ImageEngine {
  /** Longest side of a grid cell or album cover, in pixels. */
  private const val THUMB_PX = 256

  override fun loadImage(context: Context, url: String, imageView: ImageView) =
    load(context, url, imageView, context.resources.displayMetrics.widthPixels)

  override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) =
    load(context, url, imageView, maxOf(maxWidth, maxHeight))

  override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) =
    load(context, url, imageView, THUMB_PX)

  override fun loadGridImage(context: Context, url: String, imageView: ImageView) =
    load(context, url, imageView, THUMB_PX)

  override fun pauseRequests(context: Context) {}

  override fun resumeRequests(context: Context) {}

  private fun load(context: Context, url: String, view: ImageView, px: Int) {
    // url is a content:// URI or a plain path.
    fun decode(options: BitmapFactory.Options) = runCatching {
      val input =
        if (PictureMimeType.isContent(url)) context.contentResolver.openInputStream(Uri.parse(url)) else File(url).inputStream()
      input?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    // Halves the size while it stays at or above px (no size asked for: full size).
    var sample = 1
    while (px > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
    view.setImageBitmap(decode(BitmapFactory.Options().apply { inSampleSize = sample }))
  }
}
