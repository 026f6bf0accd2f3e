/*
 * Names six presence values for a desktop conversation; no behaviour is attached here.
 */
package space.pritezo.desktop

enum class DesktopConversationPresence { Calm, CatchingUp, Responding, Working, NeedsYou, ResultReady }
