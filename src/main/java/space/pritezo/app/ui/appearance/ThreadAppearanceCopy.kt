/*
 * Holds the label shown above the thread background picker.
 */
package space.pritezo.app.ui.appearance

object ThreadAppearanceCopy {
    const val PICKER_LABEL = "Background"
}
