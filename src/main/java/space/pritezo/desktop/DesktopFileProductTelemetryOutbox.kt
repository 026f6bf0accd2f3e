/*
 * Keeps pending telemetry events as a single JSON array file. Both read and replace move to
 * ioDispatcher and then lock on this instance. Because of that lock, a read from this object never
 * observes a replace from the same object halfway through.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.telemetry.ProductTelemetryEventDto
import space.pritezo.app.telemetry.ProductTelemetryOutbox

/**
 * Desktop event outbox kept as a JSON file. [replace] overwrites the whole
 * queue atomically. Unreadable storage is quarantined and read as empty.
 */
class DesktopFileProductTelemetryOutbox(
    private val file: Path,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ProductTelemetryOutbox {
    override suspend fun read(): List<ProductTelemetryEventDto> = withContext(ioDispatcher) {
        // The lock is the instance itself, so it only orders calls made through this object, not
        // through a second outbox pointed at the same file.
        synchronized(this@DesktopFileProductTelemetryOutbox) {
            val encoded = if (Files.isRegularFile(file)) {
                // A missing file, a non-regular path or a failed read all become null here. None
                // of these cases is quarantined.
                runCatching { Files.readString(file) }.getOrNull()
            } else {
                null
            }
            // Null or whitespace-only content counts as an empty queue and leaves the file
            // untouched.
            if (encoded.isNullOrBlank()) return@synchronized emptyList()
            runCatching {
                VxbeClientJson.json.decodeFromString(
                    ListSerializer(ProductTelemetryEventDto.serializer()),
                    encoded,
                )
            }.getOrElse {
                // Only content that exists but fails to decode is moved aside. This means the next
                // replace writes a fresh file instead of appending to bad data.
                desktopQuarantineUnreadableFile(file)
                emptyList()
            }
        }
    }

    override suspend fun replace(events: List<ProductTelemetryEventDto>) {
        withContext(ioDispatcher) {
            synchronized(this@DesktopFileProductTelemetryOutbox) {
                // Each call serializes the whole list, so replace(emptyList()) writes "[]" rather
                // than deleting the file.
                desktopAtomicWriteText(
                    file,
                    VxbeClientJson.json.encodeToString(
                        ListSerializer(ProductTelemetryEventDto.serializer()),
                        events,
                    ),
                )
            }
        }
    }
}
