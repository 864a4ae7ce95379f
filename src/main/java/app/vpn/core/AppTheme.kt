/*
 * Holds the app's theme resource for the shared core code.
 */
package app.vpn.core

import com.zalvivo.vpn.R

object AppTheme {
    val theme: Int = R.style.AppTheme
}
