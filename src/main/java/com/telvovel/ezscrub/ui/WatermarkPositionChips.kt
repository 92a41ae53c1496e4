/*
 * Renders one filter chip per watermark position inside a flow row, selecting the chip that
 * matches the spec's position.
 */
package com.telvovel.ezscrub.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvovel.ezscrub.core.WmPosition
import com.telvovel.ezscrub.data.WatermarkSpec

/**
 * The selection only changes if the caller stores the copied spec passed to set, since the
 * highlight is read from spec.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.WatermarkPositionChips(
    spec: WatermarkSpec,
    set: (WatermarkSpec) -> Unit,
) {
    // One chip per enum constant, in declaration order.
    WmPosition.entries.forEach { pos ->
        FilterChip(
            selected = spec.position == pos,
            onClick = { set(spec.copy(position = pos)) },
            label = { WmLabel(pos) },
        )
    }
}

/** A position's chip label. */
@Composable
fun WmLabel(pos: WmPosition) = Text(pos.label)
