/*
 * Checks skill catalog entries from skills.sh and stores JSON values and lists in files using the
 * shared VxbeClientJson configuration. Readers treat a missing, unreadable or blank file as
 * absent. Contents that fail to decode are quarantined and also treated as absent. All writes go
 * through desktopAtomicWriteText, and list writes are skipped when the encoded text has not
 * changed. It also derives a hex SHA-256 digest from an account id.
 */
package space.pritezo.desktop

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import space.pritezo.app.api.SkillCatalogCandidateDto
import space.pritezo.app.api.VxbeClientJson

internal const val SKILL_CATALOG_CACHE_SCHEMA_VERSION: Int = 1

internal const val SKILL_CATALOG_CACHE_MAX_BYTES: Long = 512L * 1024L

internal const val SKILL_CATALOG_CACHE_MAX_ITEMS: Int = 500

private const val SKILL_CATALOG_SKILL_ID_MAX_LENGTH: Int = 160

private const val SKILL_CATALOG_IMPORT_REFERENCE_MAX_LENGTH: Int = 512

private const val SKILL_CATALOG_SOURCE_URL_MAX_LENGTH: Int = 2048

private const val SKILL_CATALOG_NAME_MAX_LENGTH: Int = 160

private const val SKILL_CATALOG_DESCRIPTION_MAX_LENGTH: Int = 4_096

private const val SKILL_CATALOG_PUBLISHER_MAX_LENGTH: Int = 160

private const val SKILL_CATALOG_CATEGORY_MAX_LENGTH: Int = 160

private const val SKILL_CATALOG_VERSION_MAX_LENGTH: Int = 80

/**
 * These are all ten keys an item may carry. The six keys required below are a subset of them.
 */
internal val SKILL_CATALOG_CACHE_ITEM_KEYS: Set<String> = setOf(
    "catalog",
    "catalogSkillId",
    "importReference",
    "sourceUrl",
    "name",
    "description",
    "publisher",
    "category",
    "latestVersion",
    "downloads"
)

internal val SKILL_CATALOG_CACHE_REQUIRED_ITEM_KEYS: Set<String> = setOf(
    "catalog",
    "catalogSkillId",
    "importReference",
    "sourceUrl",
    "name",
    "description"
)

// Only skills.sh entries with bounded fields and a plain https skills.sh source URL are accepted.
internal fun requireSafeCatalogItem(skill: SkillCatalogCandidateDto) {
    // Each require throws IllegalArgumentException, so the first failing check ends validation.
    require(skill.catalog == "skills.sh")
    skill.catalogSkillId.requireBoundedNonBlank(SKILL_CATALOG_SKILL_ID_MAX_LENGTH)
    skill.importReference.requireBoundedNonBlank(SKILL_CATALOG_IMPORT_REFERENCE_MAX_LENGTH)
    // Since both references must be equal, the 160-character id bound is effectively the limit for
    // the import reference too.
    require(skill.importReference == skill.catalogSkillId)
    skill.sourceUrl.requireBoundedNonBlank(SKILL_CATALOG_SOURCE_URL_MAX_LENGTH)
    // A malformed URL makes the URI constructor throw; runCatching turns that into null, so the
    // require below fails with IllegalArgumentException instead.
    val sourceUri = runCatching { URI(skill.sourceUrl) }.getOrNull()
    require(
        sourceUri != null &&
            sourceUri.scheme.equals("https", ignoreCase = true) &&
            sourceUri.host.equals("skills.sh", ignoreCase = true) &&
            sourceUri.userInfo == null &&
            sourceUri.port == -1
    )
    skill.name.requireBoundedNonBlank(SKILL_CATALOG_NAME_MAX_LENGTH)
    // Unlike the name, the description may be blank; it only has a length bound.
    skill.description.requireBounded(SKILL_CATALOG_DESCRIPTION_MAX_LENGTH)
    skill.publisher?.requireBounded(SKILL_CATALOG_PUBLISHER_MAX_LENGTH)
    skill.category?.requireBounded(SKILL_CATALOG_CATEGORY_MAX_LENGTH)
    skill.latestVersion?.requireBounded(SKILL_CATALOG_VERSION_MAX_LENGTH)
    val downloads = skill.downloads
    // Null means unknown and is accepted, while a negative count is rejected.
    require(downloads == null || downloads >= 0)
}

private fun String.requireBoundedNonBlank(maximum: Int) {
    requireBounded(maximum)
    require(isNotBlank())
}

private fun String.requireBounded(maximum: Int) {
    require(length <= maximum)
}

internal fun <T> readSafeList(file: Path, serializer: KSerializer<T>): List<T> =
    if (Files.isRegularFile(file)) readSafeListContents(file, serializer) else emptyList()

// Unparseable contents are quarantined and treated as absent.
internal fun <T> readSafeValue(file: Path, serializer: KSerializer<T>): T? {
    if (!Files.isRegularFile(file)) return null
    // An I/O failure while reading returns null without quarantining; only a decode failure below
    // moves the file aside.
    val text = runCatching { Files.readString(file) }.getOrNull() ?: return null
    // A blank file counts as absent and is left in place.
    if (text.isBlank()) return null
    return runCatching {
        VxbeClientJson.json.decodeFromString(serializer, text)
    }.getOrElse {
        quarantineUnreadableFile(file)
        null
    }
}

internal fun <T> writeSafeValue(
    file: Path,
    serializer: KSerializer<T>,
    value: T
) {
    desktopAtomicWriteText(file, VxbeClientJson.json.encodeToString(serializer, value))
}

private fun <T> readSafeListContents(
    file: Path,
    serializer: KSerializer<T>
): List<T> {
    val text = runCatching { Files.readString(file) }.getOrNull()
        ?: return emptyList()
    if (text.isBlank()) return emptyList()
    // The whole list must decode; one bad element quarantines the file and yields an empty list.
    return runCatching {
        VxbeClientJson.json.decodeFromString(ListSerializer(serializer), text)
    }.getOrElse {
        quarantineUnreadableFile(file)
        emptyList()
    }
}

internal fun <T> writeSafeListIfChanged(
    file: Path,
    serializer: KSerializer<T>,
    previousValues: List<T>,
    values: List<T>
) {
    val listSerializer = ListSerializer(serializer)
    val previousText = VxbeClientJson.json.encodeToString(listSerializer, previousValues)
    val text = VxbeClientJson.json.encodeToString(listSerializer, values)
    // The comparison uses encoded text, so distinct list objects that serialize identically cause
    // no write.
    if (text == previousText) return
    desktopAtomicWriteText(file, text)
}

private fun quarantineUnreadableFile(file: Path) {
    desktopQuarantineUnreadableFile(file)
}

// Lowercase hex SHA-256 of the account id.
internal fun accountDigest(accountId: String): String {
    val bytes = MessageDigest
        .getInstance("SHA-256")
        .digest(accountId.toByteArray(StandardCharsets.UTF_8))
    // Each byte becomes two hex digits, giving 64 characters. toUByte keeps them non-negative:
    // byte -1 gives "ff", and 10 gives "a", padded to "0a".
    return buildString(bytes.size * 2) {
        bytes.forEach { byte ->
            append(byte.toUByte().toString(16).padStart(2, '0'))
        }
    }
}
