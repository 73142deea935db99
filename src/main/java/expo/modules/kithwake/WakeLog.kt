package expo.modules.kithwake

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The service's own diary, kept in SharedPreferences.
 *
 * Two stores. The ring holds the most recent events. `last_<what>` records when (and optionally
 * with what detail) each kind of event last happened, so it is never pushed out by other entries.
 */
object WakeLog {
  private const val PREFS = "kith_wake_log"
  private const val KEY_EVENTS = "events"
  private const val KEY_LAST_PREFIX = "last_"
  private const val MAX = 200
  private val lock = Any()

  /** In-memory copy of the stored events ring, loaded on first use. */
  private var cache: JSONArray? = null

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Read once per process; stored text that is not valid JSON gives an empty ring, which the next
   * add writes over it.
   */
  private fun ring(ctx: Context): JSONArray =
    cache ?: runCatching { JSONArray(prefs(ctx).getString(KEY_EVENTS, "[]")) }
      .getOrElse { JSONArray() }
      .also { cache = it }

  /** One diary line; [detail] is cut to 120 characters. */
  fun add(
    ctx: Context,
    event: String,
    detail: String = "",
  ) {
    val entry =
      JSONObject()
        .put("t", System.currentTimeMillis())
        .put("e", event)
    if (detail.isNotEmpty()) entry.put("d", detail.take(120))
    // The timestamp is taken before waiting for the lock, so ring order can differ slightly from t
    // order.
    synchronized(lock) {
      var arr = ring(ctx)
      arr.put(entry)
      if (arr.length() > MAX) {
        // Keep only the newest MAX entries.
        val next = JSONArray()
        // With 201 entries this copies indices 1 to 200, dropping the oldest one.
        for (i in arr.length() - MAX until arr.length()) next.put(arr[i])
        arr = next
        // arr now points at a new array, so the cache must follow it or it would keep the
        // untrimmed ring.
        cache = arr
      }
      prefs(ctx)
        .edit()
        .putString(KEY_EVENTS, arr.toString())
        .apply()
    }
  }

  /**
   * Records when each kind of event last happened, and optionally its detail (cut to 120
   * characters).
   */
  fun mark(
    ctx: Context,
    what: String,
    detail: String? = null,
  ) {
    val editor = prefs(ctx).edit().putLong(KEY_LAST_PREFIX + what + "_at", System.currentTimeMillis())
    if (detail != null) editor.putString(KEY_LAST_PREFIX + what, detail.take(120))
    editor.apply()
  }

  /**
   * Returns 0 when the event was never marked.
   */
  fun lastAt(
    ctx: Context,
    what: String,
  ): Long = prefs(ctx).getLong(KEY_LAST_PREFIX + what + "_at", 0L)

  fun last(
    ctx: Context,
    what: String,
  ): String? = prefs(ctx).getString(KEY_LAST_PREFIX + what, null)

  fun events(ctx: Context): List<String> {
    // Deep copy under the lock; later writes mutate the cached ring.
    val arr = synchronized(lock) { JSONArray(ring(ctx).toString()) }
    return buildList(arr.length()) {
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val d = o.optString("d", "")
        val t = o.optLong("t")
        val e = o.optString("e")
        add(if (d.isEmpty()) "$t $e" else "$t $e $d")
      }
    }
  }

  fun clear(
    ctx: Context,
    all: Boolean,
  ) {
    synchronized(lock) {
      // The cache is reset too, so a later add does not write the cleared events back.
      cache = JSONArray()
      val editor = prefs(ctx).edit()
      if (all) {
        // Also drops the last_* marks.
        editor.clear()
      } else {
        editor.remove(KEY_EVENTS)
      }
      editor.apply()
    }
  }
}
