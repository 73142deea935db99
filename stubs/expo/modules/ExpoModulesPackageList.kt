// Stand-in for Expo's autolinking output: the packages and module classes that the host loads.
package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kithpicker.PickerModule
import expo.modules.kithproximity.ProximityModule
import expo.modules.kithvoicefx.VoiceFxModule
import expo.modules.kithvoicefx.VoiceFxPackage
import expo.modules.kithwake.WakeModule
import expo.modules.kithwebviewprivacy.WebViewPrivacyModule
import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  val packages: List<Package> = listOf(VoiceFxPackage())

  val modules: List<Class<out Module>> = listOf(
    PickerModule::class.java,
    ProximityModule::class.java,
    VoiceFxModule::class.java,
    WakeModule::class.java,
    WebViewPrivacyModule::class.java,
  )
}
