package app.vpn.core

object NotificationSetup {
    /**
     * Makes sure the app's own push channel exists before other channels are added.
     */
    fun ensureSetup() {
        NotificationHelper.createChannel(AppContextHolder.app)
    }
}
