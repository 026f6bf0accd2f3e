package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Ticket for a desktop session. */
@Serializable
data class DesktopSessionTicket(val ticket: String)
