/*
 * Brings MainActivity up through Robolectric's full setup and checks its resumed state, its theme,
 * its React root view, what a back press does on each SDK level, and how a new intent is handled.
 * Some tests patch Build.VERSION.SDK_INT by reflection.
 */
package com.zalvivo.vpn

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactRootView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun restoreSdk() {
        // Puts SDK_INT back after each test, so the value R patched into the static field does not
        // reach later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    @Test
    fun mainScreenResumesWithThemeAndReactRoot() {
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is ReactRootView)
    }

    @Test
    fun backPressMovesTaskBackOnAndroid11AndLower() {
        // R is API 30 (Android 11); there a back press leaves the activity running instead of
        // finishing it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backPressFinishesOnAndroid12AndHigher() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentReplacesIntent() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/link"))
        controller.newIntent(intent)
        // The activity holds the very Intent object that was delivered, not a copy.
        assertSame(intent, activity.intent)
    }
}
