package expo.modules.kithwake

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/**
 * Full-screen call ring with Decline / Answer, shown over the lock screen.
 * Decline = signal only (in-place). Answer = open the app to the call (group and
 * 1:1).
 */
class CallRingActivity : Activity() {

  private lateinit var title: TextView
  private lateinit var caller: TextView
  private val handler = Handler(Looper.getMainLooper())
  // The ring can be dismissed out from under us without a user tap. Poll the
  // real notification state: once the call notification is gone, this screen has
  // nothing left to show, so finish.
  private val watch = object : Runnable {
    override fun run() {
      val nm = getSystemService(NotificationManager::class.java)
      // Any active notification with this id counts as the ring still being live.
      val alive = nm.activeNotifications.any { it.id == CallActionReceiver.NOTIF_CALL }
      if (!alive) finish() else handler.postDelayed(this, WATCH_MS)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Below API 27, show over the lock screen and wake the screen via window flags.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Match the system bars to the background.
    window.statusBarColor = BACKGROUND
    window.navigationBarColor = BACKGROUND
    setContentView(layout())
    show(intent)
    // The first check runs one second after the screen opens, then once per second while the ring
    // is live.
    handler.postDelayed(watch, WATCH_MS)
  }

  // A new ring arriving while this screen is up updates the caller/title in place.
  override fun onNewIntent(newIntent: Intent) {
    super.onNewIntent(newIntent)
    // call() reads getIntent(), so replacing it makes Decline/Answer act on the newest ring's id
    // and token.
    setIntent(newIntent)
    show(newIntent)
  }

  override fun onDestroy() {
    // Pending checks are removed so a queued run cannot call finish() after destroy.
    handler.removeCallbacks(watch)
    super.onDestroy()
  }

  private fun show(intent: Intent) {
    val group = intent.getBooleanExtra(CallActionReceiver.EXTRA_GROUP, false)
    val from = intent.getStringExtra(EXTRA_FROM).orEmpty()
    title.setText(if (group) R.string.kith_call_incoming_group else R.string.kith_call_incoming)
    caller.text = if (from.isEmpty()) "" else "@$from"
  }

  private fun decline() {
    // A ring without a usable id or token just closes the screen without signalling.
    val (callId, ringToken, group) = call() ?: return finish()
    // The receiver cancels the notification and runs the request under goAsync(), so finishing
    // right after is fine.
    sendBroadcast(CallActionReceiver.declineIntent(this, callId, ringToken, group))
    finish()
  }

  private fun answer() {
    val (callId, ringToken, group) = call() ?: return finish()
    val open = {
      WakeService.callLaunchIntent(this, callId, ringToken, "com.renvinex.CALL_ANSWER", group)
        ?.let { startActivity(it) }
      finish()
    }
    // Stop the own watcher first (no self-finish), then tell the engine from the
    // background (best-effort, the open below is never gated on it).
    handler.removeCallbacks(watch)
    // With no done callback, the default no-op runs when the request ends.
    CallActionReceiver.post(this, callId, ringToken, group, "answer_intent", "{}")
    // Then unlock if the device is locked: the system unlock prompt is shown and
    // `open` runs only after the keyguard is dismissed.
    val km = getSystemService(KeyguardManager::class.java)
    // requestDismissKeyguard needs API 26. Below that, or when unlocked, the app opens at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked) {
      // On cancel/error resume watching so an abandoned ring still gets its
      // screen dismissed.
      km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() { open() }
        override fun onDismissCancelled() { handler.postDelayed(watch, WATCH_MS) }
        override fun onDismissError() { handler.postDelayed(watch, WATCH_MS) }
      })
    } else {
      open()
    }
  }

  private fun call(): Triple<String, String, Boolean>? {
    // An empty id or token counts as missing.
    val callId = intent.getStringExtra(CallActionReceiver.EXTRA_CALL_ID)?.takeIf { it.isNotEmpty() } ?: return null
    val token = intent.getStringExtra(CallActionReceiver.EXTRA_RING_TOKEN)?.takeIf { it.isNotEmpty() } ?: return null
    return Triple(callId, token, intent.getBooleanExtra(CallActionReceiver.EXTRA_GROUP, false))
  }

  /**
   * The result is truncated. For example, dp(24) at density 2.625 is 63.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  /** Build the screen in code. */
  private fun layout(): LinearLayout {
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(BACKGROUND)
      setPadding(dp(24), dp(112), dp(24), dp(72))

      addView(
        ImageView(this@CallRingActivity).apply {
          setImageDrawable(packageManager.getApplicationIcon(applicationInfo))
        },
        LinearLayout.LayoutParams(dp(88), dp(88)),
      )
      // show() writes to title and caller, so layout() must run before show(), as onCreate orders
      // it.
      title = text(26f, Color.WHITE)
      addView(title, wrap().apply { topMargin = dp(24) })
      caller = text(18f, Color.rgb(170, 178, 186))
      addView(caller, wrap().apply { topMargin = dp(8) })

      // This weighted spacer takes the leftover height, pushing the buttons to the bottom.
      addView(Space(this@CallRingActivity), LinearLayout.LayoutParams(0, 0, 1f))

      val actions = LinearLayout(this@CallRingActivity).apply { orientation = LinearLayout.HORIZONTAL }
      actions.addView(
        button(R.string.kith_call_decline, Color.rgb(229, 72, 77)) { decline() },
        LinearLayout.LayoutParams(0, dp(56), 1f),
      )
      actions.addView(Space(this@CallRingActivity), LinearLayout.LayoutParams(dp(24), 0))
      actions.addView(
        button(R.string.kith_call_answer, Color.rgb(48, 164, 108)) { answer() },
        LinearLayout.LayoutParams(0, dp(56), 1f),
      )
      addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
  }

  private fun wrap() = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT,
  )

  private fun text(sp: Float, color: Int): TextView =
    TextView(this).apply { textSize = sp; setTextColor(color); gravity = Gravity.CENTER; maxLines = 1 }

  private fun button(label: Int, fill: Int, onClick: () -> Unit): Button {
    return Button(this).apply {
      setText(label)
      isAllCaps = false
      textSize = 17f
      setTextColor(Color.WHITE)
      stateListAnimator = null
      // A radius of half the 56dp button height gives fully rounded ends.
      background = GradientDrawable().apply { setColor(fill); cornerRadius = dp(28).toFloat() }
      setOnClickListener { onClick() }
    }
  }

  companion object {
    const val EXTRA_FROM = "from"
    private const val WATCH_MS = 1000L
    private val BACKGROUND = Color.rgb(16, 20, 24)
  }
}
