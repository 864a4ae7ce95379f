/*
 * Exposes VPN control and device helpers to JavaScript as the ZalvivoVpn native module. connect
 * asks for the Android VPN permission when needed and parks the promise and config in two fields.
 * The activity-result listener then hands both to startService, and the service answers later
 * through a StartResultReceiver. Other methods list browsers and launchable apps, fetch URLs,
 * download update APKs, open links and clear the VPN's stored data. Slow work runs on new threads,
 * link launches are posted to the main looper, and every link attempt goes through launchIntent,
 * which starts an intent only if some activity resolves it.
 */
package com.zalvivo.vpn

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.vpn.core.ApkUpdateDownloader
import app.vpn.core.VendorCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import org.json.JSONArray

class ZalvivoVpnModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Set only while the VPN permission dialog is open; a second connect call during that time
     * replaces both values.
     */
    private var pendingConnectPromise: Promise? = null
    private var pendingConfigJson: String? = null

    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // Results for other request codes are ignored and leave the pending fields untouched.
            if (requestCode != VPN_PERMISSION_REQUEST_CODE) return

            val promise = pendingConnectPromise
            val configJson = pendingConfigJson
            // Both fields are cleared before acting, so a later result cannot reuse the same
            // promise or config.
            pendingConnectPromise = null
            pendingConfigJson = null

            if (resultCode == Activity.RESULT_OK && configJson != null) {
                // With no stored promise there is nothing to report to, so `?: return` leaves the
                // listener without starting the service.
                startService(configJson, promise ?: return)
            } else {
                // Also reached when permission was granted but no config was stored; promise?.
                // skips the reject when no connect is waiting.
                promise?.reject("VPN_PERMISSION_DENIED", "Android VPN permission was denied")
            }
        }
    }

    init {
        // Registered once per module instance so the VPN permission result reaches this listener.
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = "ZalvivoVpn"

    @ReactMethod
    fun connect(configJson: String, promise: Promise) {
        // prepare returns null when this app already holds the VPN permission, and the service
        // then starts straight away.
        val prepareIntent = VpnService.prepare(reactContext)
        if (prepareIntent != null) {
            val activity = currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Current Android activity is not available")
                return
            }

            pendingConnectPromise = promise
            pendingConfigJson = configJson
            // The promise stays pending until onActivityResult reports the user's choice.
            activity.startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST_CODE)
            return
        }

        startService(configJson, promise)
    }

    @ReactMethod
    fun downloadApk(apkUrl: String, fileName: String, expectedSize: Double, expectedSha256: String, promise: Promise) {
        // Same download path with an empty JSON array, so no fallback URLs are used.
        downloadApkWithFallbacks(apkUrl, fileName, expectedSize, expectedSha256, "[]", promise)
    }

    @ReactMethod
    fun downloadApkWithFallbacks(
        apkUrl: String,
        fileName: String,
        expectedSize: Double,
        expectedSha256: String,
        fallbackUrlsJson: String,
        promise: Promise
    ) {
        try {
            val safeUrl = apkUrl.trim()
            if (safeUrl.isEmpty()) {
                promise.reject("INVALID_URL", "APK URL is empty")
                return
            }

            // A blank name falls back to the default, and every character other than a letter,
            // digit, dot, underscore or hyphen becomes an underscore; for example "my app?.apk"
            // becomes "my_app_.apk".
            val safeName = fileName.trim().ifEmpty { "Zalvivo-update.apk" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
            // NaN, infinite, zero or negative sizes become 0, and fractions are truncated, so
            // 1048576.9 gives 1048576.
            val safeSize = if (expectedSize.isFinite() && expectedSize > 0) expectedSize.toLong() else 0L
            // Invalid or blank JSON gives no fallbacks rather than failing the download.
            val fallbackUrls = parseUrlList(fallbackUrlsJson)

            ApkUpdateDownloader.downloadAndNotify(
                reactContext,
                safeUrl,
                safeName,
                safeSize,
                expectedSha256,
                fallbackUrls
            )
            // Resolves once downloadAndNotify returns, not when the file has been received.
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("DOWNLOAD_FAILED", error.message ?: "Failed to download APK", error)
        }
    }

    @ReactMethod
    fun fetchUrlText(url: String, promise: Promise) {
        // Runs on a new thread so the network call stays off the calling thread; the promise is
        // settled from that thread.
        Thread {
            try {
                promise.resolve(HttpFetcher.get(url))
            } catch (error: Exception) {
                promise.reject("FETCH_FAILED", error.message ?: "Failed to fetch URL", error)
            }
        }.start()
    }

    @ReactMethod
    fun fetchUrl(url: String, method: String, headersJson: String, body: String, timeoutMs: Double, promise: Promise) {
        Thread {
            try {
                // The timeout is truncated to whole milliseconds and clamped to 1000–120000, so
                // 500 becomes 1000, 300000 becomes 120000 and NaN (toInt gives 0) becomes 1000.
                val response = HttpFetcher.request(
                    url,
                    method,
                    headersJson,
                    body,
                    timeoutMs.toInt().coerceIn(1000, 120000)
                )
                val result = Arguments.createMap()
                result.putInt("status", response.status)
                result.putString("body", response.body)
                result.putString("contentType", response.contentType)
                promise.resolve(result)
            } catch (error: Exception) {
                promise.reject("FETCH_FAILED", error.message ?: "Failed to fetch URL", error)
            }
        }.start()
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            val info = Arguments.createMap()
            // Each Build string falls back to an empty string, so every text field in the map is a
            // string.
            info.putString("brand", Build.BRAND ?: "")
            info.putString("manufacturer", Build.MANUFACTURER ?: "")
            info.putString("model", Build.MODEL ?: "")
            info.putString("osVersion", Build.VERSION.RELEASE ?: "")
            info.putInt("apiLevel", Build.VERSION.SDK_INT)
            info.putBoolean("needsPerAppVpn", VendorCompat.needsVendorWorkaround())
            promise.resolve(info)
        } catch (error: Exception) {
            promise.reject("DEVICE_INFO_ERROR", error.message)
        }
    }

    @ReactMethod
    fun getInstalledBrowsers(promise: Promise) {
        Thread {
            try {
                val pm = reactContext.packageManager
                // Both http and https browsable VIEW probes are queried, so an app registered for
                // only one scheme is still found.
                val probes = listOf(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")).addCategory(Intent.CATEGORY_BROWSABLE),
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
                )
                // The insertion-ordered set drops packages that repeat across probes or
                // activities; the label of the first occurrence is kept.
                val seen = linkedSetOf<String>()
                val packages = Arguments.createArray()
                val allActivities = ArrayList<ResolveInfo>()
                for (probe in probes) {
                    allActivities.addAll(pm.queryIntentActivities(probe, PackageManager.MATCH_ALL))
                }
                val sorted = allActivities
                    .mapNotNull { info ->
                        val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
                        // This app itself is excluded; seen.add returns false for a package that
                        // is already kept.
                        if (pkg == reactContext.packageName || !seen.add(pkg)) return@mapNotNull null
                        // A missing or blank label falls back to the package name.
                        val label = info.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { pkg }
                        pkg to label
                    }
                    .sortedWith(BrowserLabelComparator())
                for ((pkg, label) in sorted) {
                    val item = Arguments.createMap()
                    item.putString("packageName", pkg)
                    item.putString("label", label)
                    packages.pushMap(item)
                }
                promise.resolve(packages)
            } catch (error: Exception) {
                promise.reject("BROWSERS_LIST_FAILED", error.message ?: "Failed to list browsers", error)
            }
        }.start()
    }

    @ReactMethod
    fun getLaunchableApps(promise: Promise) {
        Thread {
            try {
                val pm = reactContext.packageManager
                val launcherIntent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
                // Each launcher activity is one candidate; the same exclusion, dedup, label
                // fallback and stable label sort as the browser list apply.
                val activities = pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
                val seen = linkedSetOf<String>()
                val packages = Arguments.createArray()
                val sorted = activities
                    .mapNotNull { info ->
                        val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
                        if (pkg == reactContext.packageName || !seen.add(pkg)) return@mapNotNull null
                        val label = info.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { pkg }
                        pkg to label
                    }
                    .sortedWith(AppLabelComparator())
                for ((pkg, label) in sorted) {
                    val item = Arguments.createMap()
                    item.putString("packageName", pkg)
                    item.putString("label", label)
                    packages.pushMap(item)
                }
                promise.resolve(packages)
            } catch (error: Exception) {
                promise.reject("APPS_LIST_FAILED", error.message ?: "Failed to list apps", error)
            }
        }.start()
    }

    @ReactMethod
    fun openZalvivoBrowser(downloadUrl: String, promise: Promise) {
        try {
            // If the browser package is installed, its launcher intent is used; otherwise
            // downloadUrl is opened in whatever app handles it.
            val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(ZALVIVO_BROWSER_PACKAGE)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val intent = launchIntent ?: Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            reactContext.startActivity(intent)
            // Resolves true only when the installed package was launched, and false when the
            // download URL was opened instead.
            promise.resolve(launchIntent != null)
        } catch (error: Exception) {
            promise.reject("BROWSER_OPEN_FAILED", error.message ?: "Failed to open Zalvivo Browser", error)
        }
    }

    @ReactMethod
    fun openTelegramBot(botUsername: String, startParam: String, promise: Promise) {
        // Posted to the main looper so the activity starts on the UI thread; the promise settles
        // only after the posted block runs.
        Handler(Looper.getMainLooper()).post {
            try {
                // A leading @ is stripped after trimming, and a blank name falls back to the
                // built-in username.
                val safeUsername = botUsername.trim().removePrefix("@").ifEmpty { "example_helper" }
                val safeStart = startParam.trim()
                // A false result means no built link found an activity that accepted it.
                if (launchTelegramBot(safeUsername, safeStart)) {
                    promise.resolve(true)
                } else {
                    promise.reject("NO_HANDLER", "Telegram is not installed")
                }
            } catch (error: Exception) {
                promise.reject("OPEN_TELEGRAM_FAILED", error.message ?: "Failed to open Telegram", error)
            }
        }
    }

    @ReactMethod
    fun openExternalUrl(url: String, promise: Promise) {
        Handler(Looper.getMainLooper()).post {
            try {
                val safeUrl = url.trim()
                if (safeUrl.isEmpty()) {
                    promise.reject("INVALID_URL", "URL is empty")
                    return@post
                }

                // The promise rejects with NO_HANDLER only after every browser and generic attempt
                // has failed.
                if (launchViewUrl(safeUrl)) {
                    promise.resolve(true)
                } else {
                    promise.reject("NO_HANDLER", "No app can handle URL")
                }
            } catch (error: Exception) {
                promise.reject("OPEN_URL_FAILED", error.message ?: "Failed to open URL", error)
            }
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        // The promise resolves as soon as the stop intent is sent, not when the service has
        // actually stopped.
        val intent = Intent(reactContext, ZalvivoVpnService::class.java).apply {
            action = ZalvivoVpnService.ACTION_STOP
        }
        reactContext.startService(intent)
        promise.resolve(true)
    }

    @ReactMethod
    fun clearVpnCache(promise: Promise) {
        Thread {
            try {
                val stopIntent = Intent(reactContext, ZalvivoVpnService::class.java).apply {
                    action = ZalvivoVpnService.ACTION_STOP
                }
                // A stop is requested first, but deletion does not wait for the service to finish
                // stopping.
                reactContext.startService(stopIntent)

                // The set keeps the same directory from being processed twice, and null
                // directories are skipped.
                val directories = linkedSetOf<File>()
                reactContext.filesDir?.let { directories.add(it) }
                reactContext.cacheDir?.let { directories.add(it) }
                reactContext.getExternalFilesDir(null)?.let { directories.add(it) }

                directories.forEach { root ->
                    deleteVpnCacheEntries(root)
                }
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("CACHE_CLEAR_FAILED", error.message ?: "Failed to clear VPN cache", error)
            }
        }.start()
    }

    private fun deleteVpnCacheEntries(root: File) {
        if (!root.exists()) return
        // Fixed names are removed first; the loop below then removes any remaining directory whose
        // name starts with "box", such as "box-v5".
        val targets = listOf("box", "box-v2", "box-v3", "box-v4", "cache.db", "cache.db.tmp")
        targets.forEach { name -> deleteRecursively(File(root, name)) }
        root.listFiles()?.forEach { entry ->
            if (entry.isDirectory && entry.name.startsWith("box")) {
                deleteRecursively(entry)
            }
        }
    }

    /**
     * Depth-first, so children are removed before their parent because File.delete fails on a
     * non-empty directory; each delete result is ignored.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { child -> deleteRecursively(child) }
        }
        file.delete()
    }

    private fun launchIntent(intent: Intent): Boolean {
        val activity = currentActivity
        // Prefers the current activity and otherwise uses the application context.
        val startContext: ContextWrapper = activity ?: reactContext
        val packageManager = startContext.packageManager
        // Returns false without launching when no default activity can handle the intent.
        val resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (resolved.isEmpty()) return false

        // Adds the flag to the caller's intent object, which a start from the application context
        // needs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            if (activity != null) activity.startActivity(intent) else startContext.startActivity(intent)
            return true
        } catch (_: Exception) {
            return false
        }
    }

    private fun launchTelegramBot(username: String, start: String): Boolean {
        // start is URL-encoded for the query, so "a b" becomes "a%20b".
        val encodedStart = if (start.isNotEmpty()) Uri.encode(start) else ""
        // In this ordered set, links carrying the start parameter come first when it is non-empty,
        // followed by the plain links, with the app scheme before https in each pair.
        val links = linkedSetOf<String>()
        if (start.isNotEmpty()) {
            links.add("tg://resolve?domain=$username&start=$encodedStart")
            links.add("https://t.me/$username?start=$encodedStart")
        }
        links.add("tg://resolve?domain=$username")
        links.add("https://t.me/$username")

        val packages = listOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.thunderdog.challegram"
        )

        // For each link, every listed package is tried in order, then an intent without a package,
        // before the next link; the first successful launch ends the search.
        for (link in links) {
            for (packageName in packages) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                    setPackage(packageName)
                }
                if (launchIntent(intent)) return true
            }
            if (launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))) return true
        }

        return false
    }

    private fun launchViewUrl(url: String): Boolean {
        // intent:// links: try the parsed intent, then its browser_fallback_url, then the bare host/path over https
        if (url.startsWith("intent://", ignoreCase = true)) {
            // Adding BROWSABLE and clearing component and selector makes the parsed intent resolve
            // like a browsable link rather than to a named component.
            val parsed = try {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (_: Exception) {
                null
            }

            if (parsed != null && launchIntent(parsed)) return true

            val fallback = parsed?.getStringExtra("browser_fallback_url")
            // The fallback goes through this same routine, so a plain URL gets the browser list
            // below.
            if (!fallback.isNullOrBlank() && launchViewUrl(fallback)) return true

            val body = url
                .substringAfter("intent://", "")
                .substringBefore("#Intent;")
                .takeIf { it.isNotBlank() }

            if (!body.isNullOrBlank() && launchViewUrl("https://$body")) return true
            return false
        }

        val uri = Uri.parse(url)
        val browserPackages = listOf(
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
            "com.opera.browser",
            "com.microsoft.emmx",
            "com.huawei.browser",
            "com.mi.globalbrowser",
            "com.android.browser"
        )

        // Each listed browser package is tried in order; if none resolves and starts, any handler
        // of the URI is tried last.
        for (packageName in browserPackages) {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply { setPackage(packageName) }
            if (launchIntent(intent)) return true
        }

        return launchIntent(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun parseUrlList(raw: String): List<String> {
        // Blank input, non-array JSON or any parse error gives an empty list; entries are trimmed
        // and empty ones dropped, so [" a ", "", 5] gives ["a", "5"].
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optString(index, "").trim().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun startService(configJson: String, promise: Promise) {
        // The main-looper handler makes onReceiveResult run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val receiver = StartResultReceiver(promise, handler)
        val intent = Intent(reactContext, ZalvivoVpnService::class.java).apply {
            action = ZalvivoVpnService.ACTION_START
            putExtra(ZalvivoVpnService.EXTRA_CONFIG_JSON, configJson)
            // The receiver travels with the start intent; the promise settles only when the
            // service sends a result through it.
            putExtra(ZalvivoVpnService.EXTRA_RESULT_RECEIVER, receiver)
        }
        reactContext.startService(intent)
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the VPN permission dialog's result.
         */
        private const val VPN_PERMISSION_REQUEST_CODE = 4317
        private const val ZALVIVO_BROWSER_PACKAGE = "ru.viveca.miatek.browser"
    }
}
