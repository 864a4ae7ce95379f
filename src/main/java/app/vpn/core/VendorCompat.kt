/*
 * Decides whether the device needs a vendor-specific workaround, based on its Android version and
 * its manufacturer or brand.
 */
package app.vpn.core

import android.os.Build
import java.util.Locale

object VendorCompat {

    private val excludedPackages = listOf(
        "com.zalvivo.vpn",
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.youtube",
        "com.instagram.android",
        "com.facebook.orca",
        "com.facebook.katana",
        "com.discord",
        "com.twitter.android",
        "com.zhiliaoapp.musically",
        "com.reddit.frontpage",
    )

    private val vendorManufacturers = setOf(
        "xiaomi", "redmi", "poco",
        "samsung",
    )

    fun needsVendorWorkaround(): Boolean {
        // True only on API 31 or lower when the manufacturer or brand, lowercased, is in
        // vendorManufacturers; for example, "Xiaomi" on API 30 matches as "xiaomi", while the same
        // device on API 32 gets false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            val mfg = Build.MANUFACTURER.lowercase(Locale.US)
            val brand = Build.BRAND.lowercase(Locale.US)
            return vendorManufacturers.contains(mfg) || vendorManufacturers.contains(brand)
        }
        return false
    }
}
