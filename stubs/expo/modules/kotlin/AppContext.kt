// Stand-in for Expo's module runtime (the host that loads these modules inside React Native):
// the context a module is created with.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  /** The activity on screen, set by the host once it has launched one. */
  var currentActivity: Activity? = null
}
