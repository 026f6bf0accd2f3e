package space.pritezo.app.ui.settings

import space.pritezo.app.ui.model.UsageSnapshot

internal object SettingsScreenCopy {
    /**
     * The summary is the usage snapshot's remainingLabel, passed through unchanged.
     */
    fun planSummary(usage: UsageSnapshot): String = usage.remainingLabel
}
