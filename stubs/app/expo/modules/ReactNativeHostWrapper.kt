// Stand-in for Expo's ReactNativeHostWrapper (Expo's Android classes are not served in a buildable
// form): a ReactNativeHost that answers from the wrapped host.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

class ReactNativeHostWrapper(
    application: Application,
    private val host: ReactNativeHost,
) : ReactNativeHost(application) {

    override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

    override fun getPackages(): List<ReactPackage> = answer("getPackages")

    override fun getJSMainModuleName(): String = answer("getJSMainModuleName")

    /** The wrapped host's protected answers are reached by reflection. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(name: String): T =
        ReactNativeHost::class.java.getDeclaredMethod(name).let {
            it.isAccessible = true
            it.invoke(host) as T
        }

    companion object {
        /** React Native's default ReactHost, built from the wrapped host's answers. */
        @JvmStatic
        fun createReactHost(context: Context, host: ReactNativeHost): ReactHost =
            DefaultReactHost.getDefaultReactHost(context, (host as? ReactNativeHostWrapper)?.host ?: host)
    }
}
