// Backend stand-in: the update server. The program only takes an update over https from the
// manifest's own host and directory, so this is a loopback HTTPS server (JDK HttpsServer; the
// stand-in's ktor CIO engine has no TLS) with a certificate made at start. It serves
//   /updates/manifest.json            — a signed manifest (ed25519-over-sha256 over the archive's
//                                       digest, ed25519-over-canonical-manifest-v2 over the manifest)
//   /updates/vxbe-<version>.zip       — the archive it names (the install layout the program checks)
//   /updates/tampered/manifest.json   — the same manifest with its notes changed after signing,
//                                       which the program must refuse (its archive sits beside it).
// The Ed25519 key pair is made at start; the public key (Base64 SPKI, the program's
// `vxbe.update.public.key`) is printed and written to -Dvxbe.stub.update.publicKeyFile. The version
// offered comes from -Dvxbe.stub.update.version / VXBE_STUB_UPDATE_VERSION (default 0.1.0).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val UPDATE_HOST = "localhost"
internal const val STORE_PASSWORD = "vxbe-stub"
private const val ARCHIVE_SIGNATURE_ALGORITHM = "ed25519-over-sha256"
private const val MANIFEST_SIGNATURE_ALGORITHM = "ed25519-over-canonical-manifest-v2"

/** One published release: its manifest JSON and archive bytes. */
private class StubRelease(val manifest: JsonObject, val tampered: JsonObject, val archiveName: String, val archive: ByteArray)

class StubUpdateServer private constructor(
    private val server: HttpsServer,
    private val keyPair: KeyPair,
    /** PKCS12 trust store holding the server's certificate (password [trustStorePassword]). */
    val trustStore: Path,
) {
    val port: Int get() = server.address.port
    val trustStorePassword: String get() = STORE_PASSWORD

    /** The program's `vxbe.update.public.key`: Base64 of the X.509 SubjectPublicKeyInfo. */
    val publicKey: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /** The program's `vxbe.update.manifest.url`. */
    val manifestUrl: String get() = "https://$UPDATE_HOST:$port/updates/manifest.json"

    /** A manifest URL whose manifest fails its signature check. */
    val tamperedManifestUrl: String get() = "https://$UPDATE_HOST:$port/updates/tampered/manifest.json"

    @Volatile
    private var release: StubRelease? = null

    /** Publishes [version] as the offered release, with a fresh archive and signatures. */
    fun publish(version: String, notes: String = "Stand-in release $version.") {
        val archiveName = "vxbe-$version.zip"
        val archive = releaseArchive(version)
        val digest = MessageDigest.getInstance("SHA-256").digest(archive)
        val fields = StubManifestFields(
            version = version,
            url = "https://$UPDATE_HOST:$port/updates/$archiveName",
            byteSize = archive.size.toLong(),
            sha256 = Base64.getEncoder().encodeToString(digest),
            signature = Base64.getEncoder().encodeToString(sign(digest)),
            notes = notes,
            publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
        )
        val manifestSignature = Base64.getEncoder().encodeToString(sign(fields.canonicalPayload()))
        val tamperedFields = fields.copy(
            url = "https://$UPDATE_HOST:$port/updates/tampered/$archiveName",
            notes = fields.notes + " (changed after signing)",
        )
        release = StubRelease(fields.toJson(manifestSignature), tamperedFields.toJson(manifestSignature), archiveName, archive)
    }

    fun stop() {
        server.stop(0)
    }

    /** Prints the settings the program needs to check for updates here. */
    fun printSettings() {
        println("Update server: $manifestUrl (refused on purpose: $tamperedManifestUrl)")
        println("Program settings: -Dvxbe.update.manifest.url=$manifestUrl -Dvxbe.update.public.key=$publicKey")
        println("Trust its certificate: -Djavax.net.ssl.trustStore=$trustStore -Djavax.net.ssl.trustStorePassword=$trustStorePassword -Djavax.net.ssl.trustStoreType=PKCS12")
        println("vxbe.update.public.key=$publicKey")
    }

    private fun sign(bytes: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
        initSign(keyPair.private)
        update(bytes)
        sign()
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val current = release
            val path = exchange.requestURI.path
            val (status, type, body) = when {
                exchange.requestMethod != "GET" -> Triple(405, "text/plain", "method not allowed".toByteArray())
                current == null -> Triple(404, "text/plain", "no release".toByteArray())
                path == "/updates/manifest.json" -> Triple(200, "application/json", current.manifest.toString().toByteArray())
                path == "/updates/tampered/manifest.json" -> Triple(200, "application/json", current.tampered.toString().toByteArray())
                path == "/updates/${current.archiveName}" || path == "/updates/tampered/${current.archiveName}" ->
                    Triple(200, "application/zip", current.archive)
                else -> Triple(404, "text/plain", "not found".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    companion object {
        /**
         * Starts the update server on loopback at [port] (0 picks one) and publishes the version
         * from the settings. The TLS certificate and trust store go to `vxbe.stub.update.dir`
         * (a fresh temporary directory when unset).
         */
        fun start(port: Int): StubUpdateServer {
            val directory = System.getProperty("vxbe.stub.update.dir")?.let { Path.of(it).also(Files::createDirectories) }
                ?: Files.createTempDirectory("vxbe-stub-update")
            val (server, trustStore) = loopbackHttpsServer(port, directory)
            val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val updates = StubUpdateServer(server, keyPair, trustStore)
            server.createContext("/updates/") { updates.handle(it) }
            server.start()
            val version = System.getProperty("vxbe.stub.update.version") ?: System.getenv("VXBE_STUB_UPDATE_VERSION") ?: "0.1.0"
            updates.publish(version)
            System.getProperty("vxbe.stub.update.publicKeyFile")?.let { file ->
                Path.of(file).toAbsolutePath().parent?.let(Files::createDirectories)
                Files.writeString(Path.of(file), updates.publicKey + "\n")
            }
            return updates
        }

        /**
         * A loopback HTTPS server on [port] (0 picks one), not yet started, with a fresh self-signed
         * certificate; the trust store holding it is written to [directory].
         */
        internal fun loopbackHttpsServer(port: Int, directory: Path): Pair<HttpsServer, Path> {
            val keyStore = makeTlsKeyStore(directory)
            val trustStore = writeTrustStore(keyStore, directory.resolve("stub-truststore.p12"))
            val tls = SSLContext.getInstance("TLS").apply {
                val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                keys.init(keyStore, STORE_PASSWORD.toCharArray())
                init(keys.keyManagers, null, null)
            }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            return server to trustStore
        }

        /** A self-signed RSA certificate for localhost/127.0.0.1, made with the JDK's keytool. */
        private fun makeTlsKeyStore(directory: Path): KeyStore {
            val file = directory.resolve("stub-tls.p12")
            Files.deleteIfExists(file)
            val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "vxbe-stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", file.toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().toString(StandardCharsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply {
                Files.newInputStream(file).use { load(it, STORE_PASSWORD.toCharArray()) }
            }
        }

        /** Also writes the certificate as PEM (`stub-ca.pem` beside it), for the browser stand-in's curl. */
        private fun writeTrustStore(keyStore: KeyStore, file: Path): Path {
            val certificate = keyStore.getCertificate("vxbe-stub")
            val trust = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("vxbe-stub", certificate)
            }
            Files.newOutputStream(file).use { trust.store(it, STORE_PASSWORD.toCharArray()) }
            val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded)
            Files.writeString(file.resolveSibling("stub-ca.pem"), "-----BEGIN CERTIFICATE-----\n$pem\n-----END CERTIFICATE-----\n")
            return file.toAbsolutePath()
        }

        /** A zip with the install layout the program checks before staging; it only runs on Windows. */
        private fun releaseArchive(version: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                fun entry(name: String, text: String) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
                entry("Vxbe.exe", "VXBE $version launcher (stand-in release; the real one is built for Windows)\n")
                entry("app/Vxbe.cfg", "[Application]\napp.version=$version\n")
                entry("runtime/bin/server/jvm.dll", "stand-in runtime for $version\n")
            }
            return out.toByteArray()
        }
    }
}

/** The manifest's signed fields, in the program's canonical order (`VXBE-DESKTOP-MANIFEST-V2`). */
internal data class StubManifestFields(
    val version: String,
    val url: String,
    val byteSize: Long,
    val sha256: String,
    val signature: String,
    val notes: String,
    val publishedAt: String,
    val critical: Boolean = false,
    val schemaVersion: Int = 2,
) {
    fun canonicalPayload(): ByteArray {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun encoded(value: String) = encoder.encodeToString(value.toByteArray(StandardCharsets.UTF_8))
        return buildString {
            append("VXBE-DESKTOP-MANIFEST-V2\n")
            append("schemaVersion=$schemaVersion\n")
            append("version=${encoded(version)}\n")
            append("url=${encoded(url)}\n")
            append("byteSize=$byteSize\n")
            append("sha256=${encoded(sha256)}\n")
            append("signature=${encoded(signature)}\n")
            append("signatureAlgorithm=${encoded(ARCHIVE_SIGNATURE_ALGORITHM)}\n")
            append("critical=${if (critical) "1" else "0"}\n")
            append("manifestSignatureAlgorithm=${encoded(MANIFEST_SIGNATURE_ALGORITHM)}\n")
            append("notes=${encoded(notes)}\n")
            append("publishedAt=${encoded(publishedAt)}\n")
        }.toByteArray(StandardCharsets.UTF_8)
    }

    fun toJson(manifestSignature: String): JsonObject = buildJsonObject {
        put("schemaVersion", schemaVersion)
        put("version", version)
        put("url", url)
        put("byteSize", byteSize)
        put("sha256", sha256)
        put("signature", signature)
        put("signatureAlgorithm", ARCHIVE_SIGNATURE_ALGORITHM)
        put("critical", critical)
        put("notes", notes)
        put("publishedAt", publishedAt)
        put("manifestSignature", manifestSignature)
        put("manifestSignatureAlgorithm", MANIFEST_SIGNATURE_ALGORITHM)
    }
}
