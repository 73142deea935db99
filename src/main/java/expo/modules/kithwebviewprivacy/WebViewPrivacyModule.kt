package expo.modules.kithwebviewprivacy

import android.webkit.WebSettings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposing a reduced form of the WebView's default user agent.
 */
class WebViewPrivacyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("KithWebViewPrivacy")

    // Throws ReactContextLost when no React context is attached, because reading the default user
    // agent needs a Context.
    Function("reducedUserAgent") { ->
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val userAgent = WebSettings.getDefaultUserAgent(context)
      reduce(userAgent)
    }
  }

  /**
   * Example: "(Linux; Android 13; Pixel 7) ... Version/4.0 Chrome/..." becomes "(Linux; Android
   * 10; K) ... Chrome/..."; input without these tokens is returned unchanged.
   */
  companion object {
    // Replaces the Linux device details with a generic string and strips
    // the WebKit Version/4.0 token.
    fun reduce(userAgent: String): String =
      userAgent
        .replace("\\(Linux; Android [^)]*\\)".toRegex(), "(Linux; Android 10; K)")
        .replace("Version/4.0 ", "")
  }
}
