/*
 * Defines a string key constant that only code in this file can reference.
 */
package space.pritezo.desktop

private const val NOTIFICATIONS_ENABLED_KEY = "notifications_enabled"
