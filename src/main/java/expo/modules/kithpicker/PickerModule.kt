/*
 * Exposes one async JS function, "pick", that opens a multi-select gallery of images and videos
 * and answers with a list of maps, one per chosen item. The call starts on whatever thread Expo
 * uses and moves to the main thread to build and open the gallery. The result callback then moves
 * to a new background thread, where asPicked turns each LocalMedia into a map and copyToCache
 * copies its file into the app cache when needed. The promise is rejected when there is no
 * activity or when building the gallery or copying a file throws. It resolves with the items, or
 * with an empty list on cancel.
 */
package expo.modules.kithpicker

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Media picker: opens PictureSelector's gallery (images and videos) in [darkStyle] and resolves
 * the picked items as [asPicked] maps, each copied into the cache dir.
 */
class PickerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("KithPicker")

    // Resolves an empty list when the user backs out of the gallery.
    AsyncFunction("pick") { max: Int, promise: Promise ->
      val activity = appContext.currentActivity
        ?: return@AsyncFunction promise.reject("no_activity", "no current activity", null)
      // The gallery is opened from the main thread; the copies are made off it.
      Handler(Looper.getMainLooper()).post {
        // This catch only covers setting up and opening the gallery; exceptions in the result
        // callbacks happen later and are handled there.
        try {
          PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofAll())
            .setSelectorUIStyle(darkStyle(activity))
            .setImageEngine(BitmapImageEngine)
            .setMaxSelectNum(max)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
              override fun onResult(result: ArrayList<LocalMedia>) {
                // Copying large videos can take time, so it runs on a fresh thread and the
                // callback returns without waiting on file I/O.
                thread {
                  try {
                    // Items are mapped in order, so if any one fails the whole pick is rejected;
                    // files copied before the failure stay in the cache directory.
                    promise.resolve(result.map { asPicked(activity, it) })
                  } catch (e: Exception) {
                    promise.reject("pick_failed", e.message, e)
                  }
                }
              }

              override fun onCancel() = promise.resolve(emptyList<Map<String, Any?>>())
            })
        } catch (e: Exception) {
          promise.reject("pick_failed", e.message, e)
        }
      }
    }
  }
}

/**
 * The counter is process-wide and shared by every copy, so two copies made in the same millisecond
 * still get distinct names.
 */
private val copyCounter = AtomicLong(0L)

/**
 * Copies a picked item (a content:// URI or a plain path) into the cache dir
 * and returns the copied file.
 */
private fun copyToCache(context: Context, srcPath: String, mimeType: String?): File {
  // Fall back to a default extension when MimeTypeMap has none for the mime type.
  val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    ?: if (PictureMimeType.isHasVideo(mimeType)) "mp4" else "jpg"
  // For example, the third copy of a "video/quicktime" item whose mime type has no MimeTypeMap
  // entry becomes "kithpick-<millis>-3.mp4".
  val dest = File(context.cacheDir, "kithpick-${System.currentTimeMillis()}-${copyCounter.incrementAndGet()}.$ext")
  // PictureMimeType.isContent decides the source: content URIs go through the ContentResolver, and
  // any other string is opened as a file path.
  val input =
    if (PictureMimeType.isContent(srcPath)) {
      context.contentResolver.openInputStream(Uri.parse(srcPath))
        ?: error("no stream for $srcPath")
    } else {
      // A missing or unreadable path throws here, and that exception is caught in pick's result
      // thread.
      File(srcPath).inputStream()
    }
  // The nested use blocks close both streams whether or not copyTo throws.
  input.use { input -> dest.outputStream().use { input.copyTo(it) } }
  return dest
}

private fun asPicked(context: Context, media: LocalMedia): Map<String, Any?> {
  // An item with no available path throws, which rejects the entire pick rather than skipping the
  // item.
  val path = media.availablePath ?: error("selected media has no path")
  // This one flag drives the mime fallback, the isVideo field and whether a duration is reported.
  val video = PictureMimeType.isHasVideo(media.mimeType)
  // Always hand JS a file:// URI; a path already inside the cache dir is
  // reused rather than copied a second time.
  val file =
    if (path.startsWith(context.cacheDir.absolutePath)) File(path) else copyToCache(context, path, media.mimeType)
  // Size comes from the file handed to JS, while width, height and duration are passed through
  // from LocalMedia unchanged; duration is null for images.
  return mapOf(
    "uri" to Uri.fromFile(file).toString(),
    "name" to (media.fileName ?: file.name),
    "mime" to (media.mimeType ?: if (video) "video/mp4" else "image/jpeg"),
    "size" to file.length(),
    "width" to media.width,
    "height" to media.height,
    "isVideo" to video,
    "duration" to (if (video) media.duration else null),
  )
}

/**
 * Dark-themed PictureSelector style.
 */
private fun darkStyle(context: Context): PictureSelectorStyle {
  // All colours and drawables come from PictureSelector's own resources, so the palette follows
  // the values bundled with that library.
  val white = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_white)
  val grey = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_9b)
  val barGrey = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_grey)
  val black = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_black)
  val green = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_20c064)
  return PictureSelectorStyle().apply {
    titleBarStyle = TitleBarStyle().apply {
      titleBackgroundColor = barGrey
      previewTitleBackgroundColor = ContextCompat.getColor(context, com.luck.picture.lib.R.color.ps_color_half_grey)
      titleTextColor = white
      titleCancelTextColor = white
      titleLeftBackResource = com.luck.picture.lib.R.drawable.ps_ic_normal_back
      previewTitleLeftBackResource = com.luck.picture.lib.R.drawable.ps_ic_normal_back
      titleAlbumBackgroundResource = com.luck.picture.lib.R.drawable.ps_album_bg
      titleDrawableRightResource = com.luck.picture.lib.R.drawable.ps_ic_default_arrow
      isDisplayTitleBarLine = false
    }
    selectMainStyle = SelectMainStyle().apply {
      statusBarColor = barGrey
      isDarkStatusBarBlack = false
      mainListBackgroundColor = black
      previewBackgroundColor = black
      // Number badge on selection instead of a check/dot tick.
      isSelectNumberStyle = true
      isPreviewSelectNumberStyle = true
      selectBackground = com.luck.picture.lib.R.drawable.ps_default_num_selector
      previewSelectBackground = com.luck.picture.lib.R.drawable.ps_preview_checkbox_selector
      adapterSelectTextColor = white
      adapterDurationTextColor = white
      isCompleteSelectRelativeTop = true
      isPreviewSelectRelativeBottom = true
      isPreviewDisplaySelectGallery = true
      // The "normal" text, colour and background pair with the grey and plain complete button, and
      // the "select" set pairs with white and the active background.
      setSelectNormalText(com.luck.picture.lib.R.string.ps_send)
      selectNormalTextColor = grey
      selectNormalBackgroundResources = com.luck.picture.lib.R.drawable.ps_select_complete_normal_bg
      setSelectText(com.luck.picture.lib.R.string.ps_send_num)
      selectTextColor = white
      selectBackgroundResources = com.luck.picture.lib.R.drawable.ps_select_complete_bg
    }
    bottomBarStyle = BottomNavBarStyle().apply {
      // The bottom bars use the same grey as the title and status bars, so the gallery frame is
      // one colour around the black list.
      bottomNarBarBackgroundColor = barGrey
      bottomPreviewNarBarBackgroundColor = barGrey
      setBottomPreviewNormalText(com.luck.picture.lib.R.string.ps_preview)
      bottomPreviewNormalTextColor = grey
      setBottomPreviewSelectText(com.luck.picture.lib.R.string.ps_preview_num)
      bottomPreviewSelectTextColor = green
      isCompleteCountTips = false
    }
  }
}
