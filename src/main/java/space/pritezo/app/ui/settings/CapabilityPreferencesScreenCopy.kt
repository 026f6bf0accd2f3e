package space.pritezo.app.ui.settings

/**
 * Constant strings only; no formatting arguments.
 */
object CapabilityPreferencesScreenCopy {
    //: User-facing title for the full Buddy capability preference surface.
    const val TITLE = "What Buddy can use"

    //: Short explanation on the full Buddy capability preference surface.
    const val DETAIL = "Turn a capability off when you do not want Buddy to use it."
}
