// Stand-in for Expo's module runtime (the host that loads these modules inside React Native):
// the context a module is created with.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  /** Null once the React context is gone; a module can still be destroyed after that. */
  var reactContext: Context?,
) {
  /** The activity on screen, set by the host once it has launched one. */
  var currentActivity: Activity? = null
}
