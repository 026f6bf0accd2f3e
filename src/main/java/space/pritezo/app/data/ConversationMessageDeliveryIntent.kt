/*
 * Pairs each message delivery intent with its lowercase wire string.
 */
package space.pritezo.app.data

enum class ConversationMessageDeliveryIntent(val wireValue: String) {
    Queue("queue"),
    Steer("steer"),
}
