// The JS side's part, played on the JVM: calls a native module's method by name with JSON
// arguments, the way React Native's bridge does, and plays Android's part where Robolectric leaves
// it to the caller (started services, the VPN consent dialog). Used by ExampleHost and the tests.
package com.zalvivo.vpn.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.zalvivo.vpn.MainActivity
import com.zalvivo.vpn.ZalvivoVpnService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the JS side for one Robolectric app: grantVpnConsent decides whether playAndroid answers
 * each activity started for a result with RESULT_OK or RESULT_CANCELED. The fields are built in
 * order: the application, then MainActivity brought up by setup(), then a ReactApplicationContext
 * that gets that activity through onHostResume before any module is created from it.
 */
class JsHost(private val grantVpnConsent: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = ReactApplicationContext(app).apply { onHostResume(activity) }
    /** The packages of the app's own ReactNativeHost, as MainApplication joins them. */
    @Suppress("UNCHECKED_CAST")
    val packages: List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages").let {
        it.isAccessible = true
        it.invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>
    }
    /**
     * Modules already created, keyed by getName(), so each is made once and later calls reach the
     * same instance with its state.
     */
    private val modules = mutableMapOf<String, NativeModule>()
    /**
     * The controller of the running ZalvivoVpnService; runService sets it on the first start and
     * clears it when the service has stopped itself.
     */
    var vpnService: ServiceController<ZalvivoVpnService>? = null
        private set

    /** How a promise settled: the resolved value, or the reject code and message. */
    class Outcome(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
        /**
         * Tests compare this text directly, for example "resolved true" or "rejected FETCH_FAILED:
         * HTTP 404".
         */
        override fun toString() =
            if (resolved) "resolved ${toJson(value)}" else "rejected $code: $message"
    }

    /**
     * Every reject overload funnels into the four-argument form, which keeps the code and the
     * message, taking the throwable's message when no message is given; userInfo is not kept.
     */
    private class JsPromise : Promise {
        /**
         * Volatile because a module may settle from its own thread while call polls this field
         * from the test thread.
         */
        @Volatile var outcome: Outcome? = null

        override fun resolve(value: Any?) = settle(Outcome(true, value))
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
            settle(Outcome(false, null, code, message ?: throwable?.message))
        override fun reject(code: String?, message: String?) = reject(code, message, null, null)
        override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
        override fun reject(throwable: Throwable?) = reject(null, null, throwable, null)
        override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, null, throwable, userInfo)
        override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
        @Deprecated("as React Native's")
        override fun reject(message: String?) = reject(null, message, null, null)

        /**
         * The first settlement wins; any later resolve or reject is ignored.
         */
        private fun settle(result: Outcome) {
            if (outcome == null) outcome = result
        }
    }

    /** Calls `Module.method` with a JSON array of arguments and waits until it has settled. */
    fun call(target: String, argsJson: String = "[]", timeoutMs: Long = 120_000): Outcome {
        // "ZalvivoVpn.fetchUrl" is split at the first '.' into the module name ZalvivoVpn and the
        // method name fetchUrl.
        val module = module(target.substringBefore('.'))
        // Takes the first public method with that name that carries @ReactMethod; first throws
        // NoSuchElementException if there is none.
        val method = module.javaClass.methods.first {
            it.name == target.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
        }
        val args = JSONArray(argsJson)
        val promise = JsPromise()
        // The last parameter takes the promise, and every other parameter is read from the JSON
        // array by its type. A null entry or a missing index becomes null; double, int and boolean
        // primitives use the matching getter; anything else is read with getString. For example,
        // ["url","POST","{}","body",0] gives an int 0 for an int fifth parameter.
        val params = method.parameterTypes.dropLast(1).mapIndexed { i, type ->
            when {
                args.isNull(i) -> null
                type == Double::class.javaPrimitiveType -> args.getDouble(i)
                type == Int::class.javaPrimitiveType -> args.getInt(i)
                type == Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                else -> args.getString(i)
            }
        }
        // Threads alive before the call, so threads the module starts can be told apart from them.
        val before = Thread.getAllStackTraces().keys
        method.invoke(module, *params.toTypedArray(), promise)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            playAndroid()
            // A new thread counts as busy while its stack is empty or holds a frame from
            // com.zalvivo. or app.vpn. code. The loop then waits past an early resolve until that
            // work, such as posting notifications, has finished.
            val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                thread !in before && (stack.isEmpty() || stack.any { it.className.startsWith("com.zalvivo.") || it.className.startsWith("app.vpn.") })
            }
            if (promise.outcome != null && !busy) break
            Thread.sleep(10)
        }
        // One more pass delivers anything posted during the final poll.
        playAndroid()
        // If nothing settled within timeoutMs (120 000 ms, two minutes, by default), the result is
        // a TIMEOUT rejection.
        return promise.outcome ?: Outcome(false, null, "TIMEOUT", "promise did not settle")
    }

    /** Finds a module by getName(), creating each package's modules once, as the bridge does. */
    fun module(name: String): NativeModule = modules.getOrPut(name) {
        // firstNotNullOf throws if no package yields the name. A BaseReactPackage is asked for
        // that one module; any other package creates all its modules at once, and each of them is
        // cached so it is not created again.
        packages.firstNotNullOf { pkg ->
            if (pkg is BaseReactPackage) {
                pkg.getModule(name, context)
            } else {
                pkg.createNativeModules(context).onEach { modules[it.name] = it }.firstOrNull { it.name == name }
            }
        }
    }

    /** Runs what was posted to the main looper, the services started, and answers the consent. */
    fun playAndroid() {
        // Repeats until a pass does nothing, because a started service or a consent answer can
        // post more work or start something else.
        do {
            ShadowLooper.idleMainLooper()
            var acted = false
            shadowOf(app).nextStartedService?.let { runService(it); acted = true }
            // Any activity started for a result is treated as the VPN consent dialog. When consent
            // is granted, the prepare result is set to null first, so a later VpnService.prepare
            // finds consent already given.
            shadowOf(activity).nextStartedActivityForResult?.let {
                if (grantVpnConsent) ShadowVpnService.setPrepareResult(null)
                val result = if (grantVpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED
                context.onActivityResult(activity, it.requestCode, result, null)
                acted = true
            }
        } while (acted)
    }

    private fun runService(intent: Intent) {
        // Only ZalvivoVpnService intents are run; intents for any other service are taken off the
        // queue and dropped.
        if (intent.component?.className != ZalvivoVpnService::class.java.name) return
        // A running instance is reused, so a second start reaches the same service object, as
        // Android delivers onStartCommand to a service that is already running.
        val controller = vpnService ?: Robolectric.buildService(ZalvivoVpnService::class.java).create()
        vpnService = controller
        controller.withIntent(intent).startCommand(0, 1)
        // After stopSelf the service is destroyed and forgotten, so the next start creates a new
        // one.
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            vpnService = null
        }
    }

    /** Lets the package manager know an app: kinds "launcher", "browser" (http/https) and "tg" links. */
    fun installApp(packageName: String, label: String, vararg kinds: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        // Each installed app gets one activity, "<package>.Main", and every kind adds an intent
        // filter to it.
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component)
        for (kind in kinds) {
            pm.addIntentFilterForActivity(component, IntentFilter().apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                // Every kind other than "launcher" becomes a VIEW and BROWSABLE filter: "tg" gets
                // the tg scheme, and any other kind gets http and https.
                if (kind == "launcher") {
                    addAction(Intent.ACTION_MAIN)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                } else {
                    addAction(Intent.ACTION_VIEW)
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    (if (kind == "tg") listOf("tg") else listOf("http", "https")).forEach(::addDataScheme)
                }
            })
        }
    }

    /** The activities started so far (action, data, package), oldest first. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    companion object {
        /**
         * Maps and arrays become JSON text, including maps nested in arrays. Strings are quoted;
         * anything else uses toString, so null prints as null and true as true.
         */
        fun toJson(value: Any?): String = when (value) {
            is JavaOnlyMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
            is JavaOnlyArray -> JSONArray(value.toArrayList().map { (it as? JavaOnlyMap)?.let { map -> JSONObject(map.toHashMap() as Map<*, *>) } ?: it }).toString()
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}
