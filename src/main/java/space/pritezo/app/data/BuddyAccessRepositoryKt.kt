/*
 * True only when the loaded content's entitlement has buddyAccess set to true.
 */
@file:JvmName("BuddyAccessRepositoryKt")

package space.pritezo.app.data

fun ScreenState<BuddyAccessContent>.hasBuddyAccess(): Boolean =
    (this as? ScreenState.Loaded)?.content?.entitlement?.buddyAccess == true
