/*
 * Checks and picks human core revisions for reads and writes.
 */
package space.pritezo.app.api

internal fun requireHumanCoreRevision(
    humanCore: HumanCoreDocumentDto?,
    revision: Long,
) {
    require(revision >= 0) { "human_core_revision_invalid" }
    // A null document passes this check. Otherwise its canonicalVersion must equal revision, or
    // IllegalArgumentException is thrown.
    require(humanCore == null || humanCore.canonicalVersion.toLong() == revision) { "human_core_revision_mismatch" }
}

/**
 * Prefers the explicit revision, then the document's canonicalVersion, then "0". For example, a
 * null revision with version 3 yields "3".
 */
internal fun humanCoreRevisionForWrite(
    humanCore: HumanCoreDocumentDto?,
    revision: Long?,
): String = revision?.toString() ?: humanCore?.canonicalVersion?.toString() ?: "0"
