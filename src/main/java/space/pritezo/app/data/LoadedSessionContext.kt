/*
 * Pairs a session snapshot with an optional cursor for older messages.
 */
package space.pritezo.app.data

data class LoadedSessionContext(val snapshot: SessionSnapshot, val olderMessagesCursor: String?)
