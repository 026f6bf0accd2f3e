/*
 * Holds one desktop update's metadata: download URL, byte size, SHA-256 digest and signature, plus
 * optional notes and a manifest signature.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

/**
 * Decoding throws unless version, url, byteSize, sha256 and signature are present, because only
 * they lack defaults.
 */
@Serializable
data class DesktopUpdateManifest(
    val schemaVersion: Int = 2,
    val version: String,
    val url: String,
    val byteSize: Long,
    val sha256: String,
    val signature: String,
    val signatureAlgorithm: String = "ed25519-over-sha256",
    val critical: Boolean = false,
    val notes: String = "",
    val publishedAt: String = "",
    /** Signature over the manifest. */
    val manifestSignature: String = "",
    val manifestSignatureAlgorithm: String = "",
)
