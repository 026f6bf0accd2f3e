package space.pritezo.app.ui.settings

/** Wording for an edit that was overtaken by a change made somewhere else. */
internal object SettingsChangedElsewhereCopy {
    /**
     * The saved values are shown as is, and the user's own edit is dropped, so they redo it
     * themselves.
     */
    const val MESSAGE =
        "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it."
}
