package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Client id and issuer used for desktop sign-in. */
@Serializable
data class DesktopSignInConfiguration(val clientId: String, val issuer: String)
