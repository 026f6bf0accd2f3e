package space.pritezo.app.api

import kotlinx.serialization.json.Json

/**
 * The one JSON configuration the clients share: the Ktor content negotiation, the live protocol
 * frames and the files the desktop keeps. Fields the server (or a newer app version) adds are
 * skipped, defaults are written, and null fields are left out.
 */
object VxbeClientJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
}
