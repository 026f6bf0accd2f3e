package space.pritezo.app.notifications

/**
 * notificationsEnabled defaults to true, so callers omitting it gate on visibility alone.
 */
object NotificationPresencePolicy {
    /**
     * A session knock is an off-screen signal: it is presented only when notifications are enabled
     * and the app is not visible.
     */
    fun shouldPresentOffScreenKnock(
        appVisible: Boolean,
        notificationsEnabled: Boolean = true,
    ): Boolean = notificationsEnabled && !appVisible
}
