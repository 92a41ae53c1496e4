/*
 * Tracks a run as done out of total, with the photo in progress and each finished photo's outcome.
 */
package com.telvovel.ezscrub.ui

/** Progress + results for a scrub run. */
data class RunState(
    val total: Int,
    val done: Int = 0,
    val current: String? = null,
    val results: List<ItemResult> = emptyList(),
    val finished: Boolean = false,
    val destinationLabel: String = "",
    val note: String? = null,
) {
    /**
     * Recomputed from results on every read, so it counts only items marked ok.
     */
    val okCount: Int get() = results.count { it.ok }
}
