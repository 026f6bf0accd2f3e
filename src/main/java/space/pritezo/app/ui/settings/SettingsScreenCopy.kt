package space.pritezo.app.ui.settings

import java.math.BigDecimal
import java.math.RoundingMode
import space.pritezo.app.ui.model.UsageSnapshot

internal object SettingsScreenCopy {
    /**
     * The summary is the usage snapshot's remainingLabel, passed through unchanged.
     */
    fun planSummary(usage: UsageSnapshot): String = usage.remainingLabel

    /** The allowance's available amount, given in pico-USD, as dollars and cents. */
    fun allowanceRemaining(availablePicoUsd: String): String =
        "$" + BigDecimal(availablePicoUsd).movePointLeft(12).setScale(2, RoundingMode.DOWN).toPlainString() + " of usage left"
}
