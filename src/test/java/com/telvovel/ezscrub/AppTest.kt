package com.telvovel.ezscrub

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
    protected fun until(what: () -> Boolean) {
        app.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()
        }
        // A worker hands its last change to the screen just after making it.
        Thread.sleep(50)
        app.waitForIdle()
    }

    /** Answers the pending permission request as Android's permission screen does. */
    protected fun answerPermission(result: Int): List<String> {
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        app.waitForIdle()
        return names.toList()
    }
}
