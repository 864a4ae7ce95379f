// Stand-in for Android's native-library loading, which the JVM lacks: a Robolectric shadow of
// SoLoader whose init does nothing and whose loadLibrary answers true.
package com.zalvivo.vpn.shadows

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, nativeExopackage: Boolean) = Unit

        @JvmStatic
        @Implementation
        fun loadLibrary(shortName: String): Boolean = true
    }
}
