/*
 * Lists the watermark kinds, each with a display label.
 */
package com.telvovel.ezscrub.data

enum class WmKind(val label: String) { NONE("None"), TEXT("Text"), IMAGE("Image") }
