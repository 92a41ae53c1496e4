package com.telvovel.ezscrub.capture

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The screen-capture session as the app sees it; the capture service drives it. */
object CaptureState {

    sealed class S {
        abstract val active: Boolean
        abstract val countdown: Int
        abstract val busy: Boolean
        abstract val lastMessage: String?

        /** Plain status: on or off, counting down or working. */
        data class Status(
            override val active: Boolean = false,
            override val countdown: Int = 0,
            override val busy: Boolean = false,
            override val lastMessage: String? = null,
        ) : S()

        /** A capture was saved; [uris] are the copies the open app lists. */
        data class Saved(val uris: List<Uri>, override val active: Boolean, override val lastMessage: String?) : S() {
            override val countdown get() = 0
            override val busy get() = false
        }

        /** A capture failed. */
        data class Error(val message: String, override val active: Boolean) : S() {
            override val countdown get() = 0
            override val busy get() = false
            override val lastMessage get() = message
        }
    }

    private val _state = MutableStateFlow<S>(S.Status())
    val state: StateFlow<S> = _state

    fun set(s: S) { _state.value = s }
}
