/*
 * Hosts the React root component "main" inside an Expo-wrapped activity delegate. It also changes
 * back handling, theming and intent delivery.
 */
package com.zalvivo.vpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.vpn.core.AppTheme
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "main"

  /**
   * The Expo wrapper gets false as its second argument. It wraps an anonymous default delegate
   * whose Fabric setting follows the new-architecture entry point.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      false,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and lower, move the task to the back instead of finishing the root activity.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // If the task cannot be moved back, the normal finish runs instead.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it is in place when the React view is created.
    // Passing null means no saved state is restored.
    setTheme(AppTheme.theme)
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    // Replacing the stored intent lets later getIntent calls see the newest launch, such as a deep
    // link.
    super.onNewIntent(intent)
    setIntent(intent)
  }
}
