/*
 * Trims timestamp strings for date labels, cutting at the first 'T'; text without one returns
 * unchanged.
 */
@file:JvmName("SettingsScreenCopyKt")

package space.pritezo.app.ui.settings

private const val CANCEL_ACTION_LABEL = "Cancel"

internal fun String.toShortDateLabel(): String = if (contains('T')) substringBefore('T') else this
