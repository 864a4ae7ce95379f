/*
 * Holds the small notification icon resource for the shared core code.
 */
package app.vpn.core

import com.zalvivo.vpn.R

object NotificationIcons {
    val smallIcon: Int = R.drawable.ic_notification
}
