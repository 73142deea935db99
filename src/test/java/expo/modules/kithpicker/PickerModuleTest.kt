/*
 * Drives KithPicker's pick through the test host: each pick starts PictureSelector's activity,
 * then the test hands the result straight to the listener the library holds in SelectorProviders
 * and awaits the promise. It checks that picked files are copied into the cache dir with their
 * size, video flag and duration. It also checks that a file already in the cache comes back as is,
 * that an item without a path fails with pick_failed, and that backing out resolves to an empty
 * list.
 */
package expo.modules.kithpicker

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.renvinex.app.MainActivity
import expo.modules.TestHost
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * For the casts of pick results to lists of maps.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class PickerModuleTest {
  /**
   * JUnit builds a new instance for each test, so each one gets its own host and activity.
   */
  private val h = TestHost()
  /**
   * Attached so pick has a current activity to start the gallery from.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { h.host.attach(it) }
  private val cache = h.app.cacheDir

  /** pick opens the gallery; the listener the library keeps then gets [items] (null: the user backs out). */
  private fun pick(items: List<LocalMedia>?): Any? {
    // Past the library's 600 ms double-click guard (its last click is static: only this test picks).
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    // The numeric argument is a Double, as JS numbers arrive.
    val p = h.host.callAsync("KithPicker", "pick", 9.0)
    h.until { shadowOf(activity).peekNextStartedActivity() != null }
    assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    // The listener comes from the library's singleton config, set by the pick call.
    val listener = SelectorProviders.getInstance().selectorConfig.onResultCallListener
    if (items == null) listener.onCancel() else listener.onResult(ArrayList(items))
    // A rejected promise yields its code and a resolved one its value, so one assertEquals covers
    // both.
    return h.await(p).run { code ?: value }
  }

  /**
   * A null file leaves path null and size 0.
   */
  private fun media(file: File?, mime: String, ms: Long = 0) = LocalMedia().apply {
    path = file?.path
    mimeType = mime
    size = file?.length() ?: 0
    duration = ms
  }

  private fun uris(picked: Any?) = (picked as List<Map<String, Any?>>).map { File(URI(it["uri"] as String)) }

  @Test
  fun pickCopiesIntoCacheRejectsOrCancels() {
    val image = File(h.app.filesDir, "a.jpg").apply { writeBytes(ByteArray(300) { 1 }) }
    val video = File(h.app.filesDir, "b.mp4").apply { writeBytes(ByteArray(500) { 2 }) }
    val picked = pick(listOf(media(image, "image/jpeg"), media(video, "video/mp4", 4200)))
    uris(picked).zip(listOf(image, video)).forEach { (copy, src) ->
      assertEquals(cache, copy.parentFile)
      assertArrayEquals(src.readBytes(), copy.readBytes())
    }
    // Size comes from the file length; the image reports isVideo false and a null duration, the
    // video true and 4200.
    assertEquals(
      listOf(300L, false, null, 500L, true, 4200L),
      (picked as List<Map<String, Any?>>).flatMap { listOf(it["size"], it["isVideo"], it["duration"]) },
    )
    // Already in the cache dir: handed back, not copied again.
    val cached = File(cache, "c.jpg").apply { writeBytes(ByteArray(7)) }
    assertEquals(listOf(cached), uris(pick(listOf(media(cached, "image/jpeg")))))
    // A null path can't be copied, so the whole pick rejects.
    assertEquals("pick_failed", pick(listOf(media(null, "image/jpeg"))))
    assertEquals(emptyList<Any>(), pick(null))
  }
}
