package com.telvovel.ezscrub

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.telvovel.ezscrub.ui.EzScrubViewModel
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity on a phone-sized screen, as the app runs; what the job tests share. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {

    @get:Rule(order = 0)
    val freshApplication = FreshApplicationRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    protected val model get() = ViewModelProvider(app.activity)[EzScrubViewModel::class.java]

    protected fun click(text: String) {
        app.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
        app.waitForIdle()
    }

    /** Waits for work on other threads, running what they hand to the main thread. */
    protected fun until(what: () -> Boolean) = app.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()
    }
}
