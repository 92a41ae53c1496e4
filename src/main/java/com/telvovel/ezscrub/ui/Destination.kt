/*
 * Lists the save destinations, each with its display label.
 */
package com.telvovel.ezscrub.ui

enum class Destination(val label: String) {
    PICTURES("Pictures/EzScrub"),
    FOLDER("Choose a folder"),
    SHARE("Share to an app"),
}
