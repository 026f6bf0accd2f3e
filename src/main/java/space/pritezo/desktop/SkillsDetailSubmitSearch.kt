/*
 * Invoking it calls submitSearch with the search callback and the search text state object, not a
 * captured string.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState

internal class SkillsDetailSubmitSearch(
    private val onSearch: (String) -> Unit,
    private val searchTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = submitSearch(onSearch, searchTextState)
}
