// Stand-in for Android's native-library loading, which the JVM lacks: a Robolectric shadow of
// SoLoader whose init only routes NativeLoader to it, as the real one does, and whose loadLibrary
// answers true.
package com.zalvivo.vpn.shadows

import android.content.Context
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, nativeExopackage: Boolean) {
            NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
        }

        @JvmStatic
        @Implementation
        fun loadLibrary(shortName: String): Boolean = true

        @JvmStatic
        @Implementation
        fun loadLibrary(shortName: String, loadFlags: Int): Boolean = true
    }
}
