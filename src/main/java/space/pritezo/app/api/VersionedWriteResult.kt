package space.pritezo.app.api

/**
 * Result of a guarded save: [Saved] carries the saved value, [ChangedElsewhere]
 * carries the current value when the save was refused.
 */
sealed interface VersionedWriteResult<out SavedBody, out CurrentBody> {
    /**
     * Nothing fills the unused slot; with out variance each case fits any result type.
     */
    data class Saved<out SavedBody>(val value: SavedBody) :
        VersionedWriteResult<SavedBody, Nothing>

    data class ChangedElsewhere<out CurrentBody>(val current: CurrentBody) :
        VersionedWriteResult<Nothing, CurrentBody>
}
