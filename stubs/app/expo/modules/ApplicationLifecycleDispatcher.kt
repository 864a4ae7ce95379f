// Stand-in for Expo's ApplicationLifecycleDispatcher (Expo's Android classes are not served in a
// buildable form). No Expo package is part of this project, so there is no listener to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) = Unit

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
