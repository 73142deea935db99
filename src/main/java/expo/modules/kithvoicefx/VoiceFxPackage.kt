/*
 * On application creation, hands the WebRTC module a factory callback that prepares the native
 * call hook and builds an ExternalAudioProcessingFactory. CallHook is attached, bypassed and
 * published only when preparation succeeds.
 */
package expo.modules.kithvoicefx

import android.app.Application
import android.content.Context
import android.util.Log
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import java.util.concurrent.Callable
import livekit.org.webrtc.AudioProcessingFactory
import livekit.org.webrtc.ExternalAudioProcessingFactory

/**
 * Installs the capture post-processor through the WebRTC module's audio processing
 * factory hook at application start.
 */
class VoiceFxPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = listOf(
    object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        // The body runs only when the WebRTC module calls this Callable, not during onCreate
        // itself.
        WebRTCModuleOptions.getInstance().audioProcessingFactoryFactory = Callable<AudioProcessingFactory> {
          val installed = CallHook.prepare()
          CallHook.installed = installed
          Log.i(
            "voicefx",
            if (installed) "capture post-processor installed"
            else "prepare failed; capture post-processor NOT installed"
          )
          val f = ExternalAudioProcessingFactory()
          if (installed) {
            f.setCapturePostProcessing(CallHook)
            // Starts bypassed until arm() engages it.
            f.setBypassFlagForCapturePost(true)
            // On failure factory stays null, so CallHook.arm() returns after its native call
            // without touching any bypass flag.
            CallHook.factory = f
          }
          // The factory is returned even when prepare failed, just without the post-processor.
          f
        }
      }
    },
  )
}
