/*
 * Keeps the process-wide Application so code without a Context can reach system services, and init
 * must run before getConnectivityManager.
 */
package app.vpn.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

object AppContextHolder {

    lateinit var app: Application

    fun init(application: Application) {
        app = application
    }

    fun getConnectivityManager(): ConnectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
