/*
 * Declares one lazily built DrawableResource per image in the brand resource directory and gathers
 * them into a name-keyed map. Each property pairs an id with a single unqualified ResourceItem.
 * That item's path joins MD, the drawable folder and the file name with its .svg or .png
 * extension. _collectMainDrawable0Resources reads every property, so one call builds them all. It
 * is the routine Res.allDrawableResources uses to fill its map, and the map's keys must match the
 * ids and file names declared above.
 */
package space.pritezo.desktop.brand

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix: every item path in this file starts with it. Font0_main.kt declares its own
 * private MD with the same value, so changing one copy does not change the other.
 */
private const val MD: String = "composeResources/space.pritezo.desktop.brand/"

/**
 * The lazy delegate builds this DrawableResource on first read and caches it, so repeated reads
 * and the collector map all get the same instance.
 */
@ResourceContentHash(582897107)
internal val Res.drawable.connected_app_github: DrawableResource by lazy {
      // The id is the map key with a "drawable:" prefix. For example, key "vxbe_wordmark" gives id
      // "drawable:vxbe_wordmark" and path
      // "composeResources/space.pritezo.desktop.brand/drawable/vxbe_wordmark.svg". The single item
      // has no qualifiers, so one file serves every environment.
      DrawableResource("drawable:connected_app_github", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_github.svg", -1, -1),
      ))
    }

@ResourceContentHash(-1697997206)
internal val Res.drawable.connected_app_gmail: DrawableResource by lazy {
      DrawableResource("drawable:connected_app_gmail", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_gmail.svg", -1, -1),
      ))
    }

@ResourceContentHash(-1201996923)
internal val Res.drawable.connected_app_googlecalendar: DrawableResource by lazy {
      DrawableResource("drawable:connected_app_googlecalendar", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_googlecalendar.svg", -1, -1),
      ))
    }

@ResourceContentHash(1248615668)
internal val Res.drawable.connected_app_linear: DrawableResource by lazy {
      DrawableResource("drawable:connected_app_linear", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_linear.svg", -1, -1),
      ))
    }

@ResourceContentHash(1579070541)
internal val Res.drawable.connected_app_notion: DrawableResource by lazy {
      DrawableResource("drawable:connected_app_notion", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_notion.svg", -1, -1),
      ))
    }

@ResourceContentHash(1596542653)
internal val Res.drawable.connected_app_outlook: DrawableResource by lazy {
      DrawableResource("drawable:connected_app_outlook", setOf(
        ResourceItem(emptySet(), "${MD}drawable/connected_app_outlook.svg", -1, -1),
      ))
    }

/**
 * The two icon entries and the mountain background point at .png files, while the wordmark and
 * connected-app logos use .svg. The extension in each path must match the packaged file name
 * exactly.
 */
@ResourceContentHash(-1478688176)
internal val Res.drawable.vxbe_app_icon_copper: DrawableResource by lazy {
      DrawableResource("drawable:vxbe_app_icon_copper", setOf(
        ResourceItem(emptySet(), "${MD}drawable/vxbe_app_icon_copper.png", -1, -1),
      ))
    }

@ResourceContentHash(-870791455)
internal val Res.drawable.vxbe_app_icon_small: DrawableResource by lazy {
      DrawableResource("drawable:vxbe_app_icon_small", setOf(
        ResourceItem(emptySet(), "${MD}drawable/vxbe_app_icon_small.png", -1, -1),
      ))
    }

@ResourceContentHash(1994381644)
internal val Res.drawable.vxbe_conversation_mountain_background: DrawableResource by lazy {
      DrawableResource("drawable:vxbe_conversation_mountain_background", setOf(
        ResourceItem(emptySet(), "${MD}drawable/vxbe_conversation_mountain_background.png", -1, -1),
      ))
    }

@ResourceContentHash(-312257080)
internal val Res.drawable.vxbe_wordmark: DrawableResource by lazy {
      DrawableResource("drawable:vxbe_wordmark", setOf(
        ResourceItem(emptySet(), "${MD}drawable/vxbe_wordmark.svg", -1, -1),
      ))
    }

/**
 * Adds each drawable under its bare name, which is its id without the "drawable:" prefix. put
 * overwrites existing entries, so a repeated key would keep only the last resource written. The
 * ten keys here are distinct.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading the property here triggers its lazy initialization. After this function returns, every
  // drawable in the file has been built and stored in the map.
  map.put("connected_app_github", Res.drawable.connected_app_github)
  map.put("connected_app_gmail", Res.drawable.connected_app_gmail)
  map.put("connected_app_googlecalendar", Res.drawable.connected_app_googlecalendar)
  map.put("connected_app_linear", Res.drawable.connected_app_linear)
  map.put("connected_app_notion", Res.drawable.connected_app_notion)
  map.put("connected_app_outlook", Res.drawable.connected_app_outlook)
  map.put("vxbe_app_icon_copper", Res.drawable.vxbe_app_icon_copper)
  map.put("vxbe_app_icon_small", Res.drawable.vxbe_app_icon_small)
  map.put("vxbe_conversation_mountain_background", Res.drawable.vxbe_conversation_mountain_background)
  map.put("vxbe_wordmark", Res.drawable.vxbe_wordmark)
}
