package space.pritezo.desktop

/** Reason for refusing a client API request before it is sent. */
private enum class DesktopClientApiRefusal {
    Superseded,
    FreshTokenRefused,
    RefreshOnce,
}
