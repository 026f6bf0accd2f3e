/*
 * Holds the fixed strings for the skills organizer, plus a few pure functions that turn skill data
 * into display text. Each function maps its inputs straight to one of these constants or to a
 * string built from them. None of them keeps state, so they can be called in any order. The label
 * functions choose a phrase from a skill's provenance, version, enabled and retired flags, and
 * last-changed-by value. catalogSource and reviewFindingPlace format catalog and review data, and
 * several functions return null to mean nothing should be shown.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.data.AccountSkillMutationKind

/**
 * Plain-English copy for the Skills organizer.
 */
object AccountSkillsScreenCopy {
    const val TITLE = "Skills"
    const val DETAIL =
        "See what Buddy knows, add your own know-how, and change or delete what he's learned."
    const val YOUR_SKILLS_TITLE = "Your Skills"
    const val DISCOVER_TITLE = "Discover"

    const val SEARCH_LABEL = "What do you want help with?"
    const val SEARCH_DETAIL = "Try “plan a family trip” or “work with spreadsheets.”"
    const val SEARCH_ACTION = "Search"
    const val RECOMMENDED_TITLE = "Good places to start"
    const val RESULTS_TITLE = "Skills for you"
    const val SAFETY_NOTE =
        "Buddy checks each skill before he can use it."
    const val CATALOG_LOADING = "Looking for useful skills..."
    const val CATALOG_EMPTY_DETAIL =
        "Try describing the outcome you want in a different way."
    const val CATALOG_OFFLINE =
        "Skills can't be browsed right now. Your added skills still work normally."
    const val ADD_FROM_CATALOG_ACTION = "Add"
    const val CHECKING_ACTION = "Checking..."
    const val ADDED_ACTION = "Added"
    const val VIEW_SOURCE_ACTION = "View source"
    const val ADD_ANYWAY_ACTION = "Add anyway"
    const val DONT_ADD_ACTION = "Don't add"
    const val REVIEW_NOTE =
        "Add it only if you know and trust what it does."
    const val SAVED_EMPTY_DETAIL =
        "Built-in, added, and learned skills for your Buddy will show up here."
    const val LINK_TITLE = "Have a skill link?"
    const val ADD_SOURCE_LABEL = "Skill link"
    const val ADD_SOURCE_DETAIL =
        "Paste a supported Agent Skills link to check and add it for your Buddy."
    const val ADD_ACTION = "Add skill"
    const val LOADING_DETAIL = "Checking what Buddy can use."
    const val EMPTY_DETAIL =
        "Browse useful skills below, or keep working with Buddy and learned skills may appear over time."
    const val OFFLINE_DETAIL =
        "Buddy's skills keep working. This will load when you're back online."
    const val NEEDS_SIGN_IN_DETAIL = "Sign in again to see your skills."
    const val VIEW_ACTION = "Inspect"
    const val BUILT_IN_LABEL = "Built-in"
    const val ADDED_LABEL = "Added"
    const val LEARNED_LABEL = "Learned"
    const val ENABLED_LABEL = "Enabled"
    const val DISABLED_LABEL = "Disabled"
    const val UPDATE_ACTION = "Check for update"
    const val DISABLE_ACTION = "Disable"
    const val ENABLE_ACTION = "Enable"
    const val EDIT_ACTION = "Edit"
    const val SAVE_EDIT_ACTION = "Save changes"
    const val CANCEL_EDIT_ACTION = "Cancel"
    const val UNDO_ACTION = "Undo last change"
    const val DELETE_ACTION = "Delete"
    const val SOURCE_TITLE = "Source"
    const val SOURCE_REVISION_LABEL = "Exact revision"
    const val SOURCE_HASH_LABEL = "Verified hash"
    const val SOURCE_NOT_AVAILABLE = "Not available"
    const val EDIT_LABEL = "Skill instructions"
    /**
     * EDIT_RATIONALE, UNDO_RATIONALE and FORGET_RATIONALE are worded as reasons for a change
     * rather than as labels, and none of the functions in this object reads them.
     */
    const val EDIT_RATIONALE = "Updated from Your Skills."
    const val UNDO_RATIONALE = "Undo the latest Skill change."
    const val FORGET_RATIONALE = "Forget this learned skill."
    const val RETIRED_LABEL = "Retired"
    const val RETIRED_DETAIL =
        "Off because it went unused. Buddy brings it back when he needs it."
    const val TURNED_OFF_DETAIL =
        "Off. Buddy won't use this Skill until you turn it back on."
    const val UPDATED_BY_AUTHOR_LABEL = "Updated by its author"
    const val DELETING_LABEL = "Deleting..."

    /**
     * metadataLine builds its text from this function, so rewording it changes both; 3 gives
     * "Version 3".
     */
    fun versionLabel(version: Int): String = "Version $version"

    /**
     * Category is inserted as is. ("Travel", 2) gives "Travel • Version 2", and a blank category
     * leaves the line starting with the bullet.
     */
    fun metadataLine(category: String, version: Int): String =
        "$category • ${versionLabel(version)}"

    /**
     * The when is an expression over the three provenance cases, so it must stay exhaustive: a new
     * provenance value will not compile until it gets a label here.
     */
    fun provenanceLabel(provenance: AccountSkillProvenance): String = when (provenance) {
        AccountSkillProvenance.BuiltIn -> BUILT_IN_LABEL
        AccountSkillProvenance.Added -> ADDED_LABEL
        AccountSkillProvenance.Learned -> LEARNED_LABEL
    }

    /**
     * Enabled wins over retired. (true, true) gives "Enabled", and the retired flag is checked
     * only when the skill is off: (false, true) gives "Retired", and (false, false) gives
     * "Disabled".
     */
    fun enabledLabel(enabled: Boolean, retired: Boolean): String =
        if (enabled) ENABLED_LABEL else if (retired) RETIRED_LABEL else DISABLED_LABEL

    /**
     * One plain-English sentence for an off Skill, or `null` when the Skill is
     * on — an enabled Skill needs no annotation.
     */
    fun offDetail(enabled: Boolean, retired: Boolean): String? = when {
        enabled -> null
        // Uses the same precedence as enabledLabel, so the label and this detail always agree on
        // which off state applies.
        retired -> RETIRED_DETAIL
        else -> TURNED_OFF_DETAIL
    }

    /**
     * Who or what last changed this Skill, as a plain-English phrase — or
     * `null` when there is nothing to say.
     *
     * The wire speaks `user` / `agent` / `system`; `user` and `agent` are shown
     * as "you" and "Buddy". A `system` change past the first version on a
     * non-learned Skill is shown as an update by its author.
     */
    fun changedByLabel(
        provenance: AccountSkillProvenance,
        version: Int,
        lastChangedBy: String?,
    ): String? {
        // Only "user" and "agent" get a name here; "system", null and any other value leave who
        // null.
        val who = when (lastChangedBy) {
            "user" -> "you"
            "agent" -> "Buddy"
            else -> null
        }
        // This is worked out apart from who because a system change leaves who null and would
        // otherwise end in the null branch. Version 2, "system", Added qualifies; version 1, or
        // any Learned skill, does not.
        val authorUpdate = lastChangedBy == "system" &&
            version > 1 &&
            provenance != AccountSkillProvenance.Learned
        // The order of the branches matters. (Added, 3, "user") gives "Changed by you" and
        // (Learned, 1, "user") gives "Written by you". (BuiltIn, 1, "user") gives null, and so
        // does (Learned, 2, "system"), because who is null there.
        return when {
            authorUpdate -> UPDATED_BY_AUTHOR_LABEL
            who == null -> null
            version > 1 -> "Changed by $who"
            // On the first version only learned Skills get an authorship phrase.
            provenance == AccountSkillProvenance.Learned -> "Written by $who"
            else -> null
        }
    }

    /**
     * Removing and Forgetting share DELETING_LABEL, so the progress text cannot tell them apart.
     * Because the when is an expression, every new mutation kind needs a phrase here.
     */
    fun mutationLabel(kind: AccountSkillMutationKind): String = when (kind) {
        AccountSkillMutationKind.Updating -> "Checking for an update..."
        AccountSkillMutationKind.Disabling -> "Disabling..."
        AccountSkillMutationKind.Enabling -> "Enabling..."
        AccountSkillMutationKind.Removing -> DELETING_LABEL
        AccountSkillMutationKind.Editing -> "Saving changes..."
        AccountSkillMutationKind.Undoing -> "Undoing the latest change..."
        AccountSkillMutationKind.Forgetting -> DELETING_LABEL
    }

    /**
     * Names the publisher when one is given, otherwise marks the listing as a
     * community skill.
     */
    fun catalogSource(publisher: String?): String =
        publisher?.takeIf(String::isNotBlank)?.let { "By $it" } ?: "Community skill"

    /**
     * Where a review finding sits, as "In files, lines ...", or `null` when no
     * file anchor survived.
     */
    fun reviewFindingPlace(files: List<String>, lines: List<Int>?): String? {
        // Files decide everything: with no files the result is null, even if lines were given.
        if (files.isEmpty()) return null
        // A null line list is treated the same as an empty one, so no line text is added.
        val values = lines ?: emptyList()
        val lineText = when {
            values.isEmpty() -> ""
            values.size == 1 -> ", line ${values.single()}"
            else -> ", lines ${values.joinToString(", ")}"
        }
        // Lines are never paired with particular files; each list is joined with commas on its
        // own, and the closing full stop is always added.
        return "In ${files.joinToString(", ")}$lineText."
    }
}
