/*
 * Stores the recommended skill catalog as one JSON file behind AccountSkillCatalogCache. A read
 * checks the file's size, its exact top-level keys, the keys of each item, the schema version, the
 * item count and each item before returning the list; any failure passes the file to
 * desktopQuarantineUnreadableFile and returns null. A write applies the same count, item and byte
 * limits, then hands the text to desktopAtomicWriteText, and both paths lock on the instance.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import space.pritezo.app.api.SkillCatalogCandidateDto
import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.data.AccountSkillCatalogCache

internal class DesktopSkillCatalogCache(
    private val file: Path,
) : AccountSkillCatalogCache {
    override fun readRecommended(): List<SkillCatalogCandidateDto>? = synchronized(this) {
        // A missing path, or one that is not a regular file, returns null without quarantine.
        if (!Files.isRegularFile(file)) return null
        runCatching {
            require(Files.size(file) <= SKILL_CATALOG_CACHE_MAX_BYTES)
            val text = Files.readString(file)
            // Validate the raw JSON shape strictly before decoding into the payload type.
            val root = VxbeClientJson.json.parseToJsonElement(text).jsonObject
            // The key set must match exactly, so a root with an extra key fails, as does one
            // without skills.
            require(root.keys == setOf("schemaVersion", "skills"))
            root.getValue("skills").jsonArray.forEach { item ->
                require(item.jsonObject.keys.all { it in SKILL_CATALOG_CACHE_ITEM_KEYS })
                require(SKILL_CATALOG_CACHE_REQUIRED_ITEM_KEYS.all { item.jsonObject.containsKey(it) })
            }
            val payload = VxbeClientJson.json.decodeFromString<DesktopSkillCatalogCachePayload>(text)
            require(payload.schemaVersion == SKILL_CATALOG_CACHE_SCHEMA_VERSION)
            require(payload.skills.size <= SKILL_CATALOG_CACHE_MAX_ITEMS)
            payload.skills.forEach { requireSafeCatalogItem(it) }
            payload.skills
        }.getOrElse {
            desktopQuarantineUnreadableFile(file)
            null
        }
    }

    override fun writeRecommended(skills: List<SkillCatalogCandidateDto>) {
        synchronized(this) {
            // Unlike a read, a failed check here throws to the caller instead of being swallowed.
            require(skills.size <= SKILL_CATALOG_CACHE_MAX_ITEMS)
            skills.forEach { requireSafeCatalogItem(it) }
            val payload = DesktopSkillCatalogCachePayload(
                schemaVersion = SKILL_CATALOG_CACHE_SCHEMA_VERSION,
                skills = skills,
            )
            val text = VxbeClientJson.json.encodeToString(payload)
            // The size is counted in UTF-8 bytes, the same unit Files.size measures on read, so
            // any text written here passes the read-side size check.
            require(text.encodeToByteArray().size <= SKILL_CATALOG_CACHE_MAX_BYTES)
            desktopAtomicWriteText(file, text)
        }
    }
}
