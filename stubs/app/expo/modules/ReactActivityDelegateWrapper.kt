// Stand-in for Expo's ReactActivityDelegateWrapper (Expo's Android classes are not served in a
// buildable form): a ReactActivityDelegate that hands the calls ReactActivity makes to the
// wrapped delegate.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

    /** The wrapped delegate's protected members are reached by reflection. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> call(name: String, vararg args: Any?): T =
        ReactActivityDelegate::class.java.declaredMethods
            .first { it.name == name && it.parameterCount == args.size }
            .let {
                it.isAccessible = true
                it.invoke(delegate, *args) as T
            }

    /**
     * Lifecycle calls here go only to the wrapped delegate. Expo's wrapper also notifies the
     * ReactActivityLifecycleListeners of its packages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        call<Any?>("onCreate", savedInstanceState)
    }

    override fun loadApp(appKey: String?) {
        call<Any?>("loadApp", appKey)
    }

    override fun onPause() {
        call<Any?>("onPause")
    }

    override fun onResume() {
        call<Any?>("onResume")
    }

    override fun onDestroy() {
        call<Any?>("onDestroy")
    }

    override fun getReactNativeHost(): ReactNativeHost = call("getReactNativeHost")

    override fun getReactDelegate(): ReactDelegate? = call("getReactDelegate")

    override fun getReactHost(): ReactHost? = delegate.reactHost

    override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyUp(keyCode, event)

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyLongPress(keyCode, event)

    override fun onBackPressed(): Boolean = delegate.onBackPressed()

    override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)

    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

    override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)

    override fun requestPermissions(permissions: Array<out String>?, requestCode: Int, listener: PermissionListener?) =
        delegate.requestPermissions(permissions, requestCode, listener)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
