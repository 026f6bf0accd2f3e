/*
 * An IllegalStateException whose message is always the fixed code accepted_message_owner_mismatch.
 */
package space.pritezo.app.data

internal class AcceptedMessageOwnerMismatchException :
    IllegalStateException("accepted_message_owner_mismatch")
