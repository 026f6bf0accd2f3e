/*
 * Declares one lazily built FontResource per TrueType file in the font folder of the brand
 * resource directory and gathers them into a name-keyed map for Res.allFontResources. Each id is
 * "font:" followed by the key. For example, key geist_bold gives id font:geist_bold and path
 * composeResources/space.pritezo.desktop.brand/font/geist_bold.ttf, backed by one unqualified
 * item. The collector reads every property, which forces each lazy value to be built.
 */
package space.pritezo.desktop.brand

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same value as the MD in the drawable file. Each copy is private, so a change to one does not
 * reach the other.
 */
private const val MD: String = "composeResources/space.pritezo.desktop.brand/"

@ResourceContentHash(-1114135328)
internal val Res.font.geist_bold: FontResource by lazy {
      FontResource("font:geist_bold", setOf(
        ResourceItem(emptySet(), "${MD}font/geist_bold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1832741625)
internal val Res.font.geist_medium: FontResource by lazy {
      FontResource("font:geist_medium", setOf(
        ResourceItem(emptySet(), "${MD}font/geist_medium.ttf", -1, -1),
      ))
    }

@ResourceContentHash(2063822952)
internal val Res.font.geist_regular: FontResource by lazy {
      FontResource("font:geist_regular", setOf(
        ResourceItem(emptySet(), "${MD}font/geist_regular.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1276869323)
internal val Res.font.geist_semibold: FontResource by lazy {
      FontResource("font:geist_semibold", setOf(
        ResourceItem(emptySet(), "${MD}font/geist_semibold.ttf", -1, -1),
      ))
    }

/**
 * The newsreader entries carry 72pt in the property name, the id and the file name. All three must
 * stay in step with the map key used for them below.
 */
@ResourceContentHash(-1537900682)
internal val Res.font.newsreader_72pt_medium: FontResource by lazy {
      FontResource("font:newsreader_72pt_medium", setOf(
        ResourceItem(emptySet(), "${MD}font/newsreader_72pt_medium.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-69281688)
internal val Res.font.newsreader_72pt_regular: FontResource by lazy {
      FontResource("font:newsreader_72pt_regular", setOf(
        ResourceItem(emptySet(), "${MD}font/newsreader_72pt_regular.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1365050258)
internal val Res.font.newsreader_72pt_semibold: FontResource by lazy {
      FontResource("font:newsreader_72pt_semibold", setOf(
        ResourceItem(emptySet(), "${MD}font/newsreader_72pt_semibold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("geist_bold", Res.font.geist_bold)
  map.put("geist_medium", Res.font.geist_medium)
  map.put("geist_regular", Res.font.geist_regular)
  map.put("geist_semibold", Res.font.geist_semibold)
  map.put("newsreader_72pt_medium", Res.font.newsreader_72pt_medium)
  map.put("newsreader_72pt_regular", Res.font.newsreader_72pt_regular)
  map.put("newsreader_72pt_semibold", Res.font.newsreader_72pt_semibold)
}
