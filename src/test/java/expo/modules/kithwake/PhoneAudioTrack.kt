package expo.modules.kithwake

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The tests' stand-in for a phone's AudioTrack (named in robolectric.properties): it takes short
 * writes whole, as a phone does (Robolectric's track takes none, so a static track never
 * initializes). Its head still never moves.
 */
@Implements(AudioTrack::class)
class PhoneAudioTrack : ShadowAudioTrack() {
  @Implementation
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
