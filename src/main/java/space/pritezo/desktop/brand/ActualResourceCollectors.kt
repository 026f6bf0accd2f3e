/*
 * Builds, on first read, one name-keyed lookup map per resource kind. The drawable and font maps
 * are filled by the collector functions in the drawable and font files, while the string,
 * string-array and plural maps hold no entries. Kotlin's default lazy delegate creates each map
 * once, under synchronization, and every later read returns that same map.
 */
@file:OptIn(InternalResourceApi::class)

package space.pritezo.desktop.brand

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Filling this map reads every drawable property, so the first access also builds every
 * DrawableResource.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
  _collectMainDrawable0Resources(this)
}}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
  
}}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
  
}}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
  
}}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
  _collectMainFont0Resources(this)
}}
