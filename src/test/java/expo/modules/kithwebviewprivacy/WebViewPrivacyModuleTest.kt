/*
 * Checks the KithWebViewPrivacy agent reduction. reducedUserAgent should equal the default WebView
 * agent with "Version/4.0 " removed. reduce should turn a Chrome WebView agent into Android 10
 * with device K, dropping the model, Build tag, wv marker and Version token.
 */
package expo.modules.kithwebviewprivacy

import android.webkit.WebSettings
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewPrivacyModuleTest {
  @Test
  fun reducedUserAgentDropsTheWebKitVersion() {
    val h = TestHost()
    val agent = WebSettings.getDefaultUserAgent(h.app)
    assertEquals(agent.replace("Version/4.0 ", ""), h.call("KithWebViewPrivacy", "reducedUserAgent"))
  }

  @Test
  fun reduceHidesTheDeviceOfAChromeAgent() {
    assertEquals(
      "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
      WebViewPrivacyModule.reduce(
        "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/UQ1A; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile Safari/537.36",
      ),
    )
    // An agent with no Linux/Android part comes back unchanged.
    assertEquals("curl/8.0", WebViewPrivacyModule.reduce("curl/8.0"))
  }
}
