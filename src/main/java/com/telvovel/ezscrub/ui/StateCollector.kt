/*
 * Copies four fields of each emitted capture state into the capture section of the model's UI
 * state and leaves every other field as it was.
 */
package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.capture.CaptureState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the capture state into the UI state. */
internal class StateCollector(
    private val model: EzScrubViewModel,
) : FlowCollector<CaptureState.S> {
    override suspend fun emit(value: CaptureState.S) {
        // update retries against the current value, so concurrent changes to other fields are
        // kept.
        model._state.update {
            it.copy(
                capture = it.capture.copy(
                    active = value.active,
                    countdown = value.countdown,
                    busy = value.busy,
                    lastMessage = value.lastMessage,
                )
            )
        }
    }
}
