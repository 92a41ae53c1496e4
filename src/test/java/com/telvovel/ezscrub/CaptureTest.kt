/*
 * Drives screen capture end to end through MainActivity on the phone-sized screen. Starting
 * capture goes through the explanation dialog, the notification permission answer and the stubbed
 * projection consent before CaptureState reports the capture as active. Manual captures, the Quick
 * Settings tile and a window painted black are then each traced to what is written to MediaStore
 * and to the view model's photo list. Main-looper time is advanced one second at a time so that
 * the three-second countdown can run out, and StartedComponents.services is called after each
 * action that starts the capture service, before any state is checked.
 */
package com.telvovel.ezscrub

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovel.ezscrub.capture.CaptureConsentActivity
import com.telvovel.ezscrub.capture.CaptureService
import com.telvovel.ezscrub.capture.CaptureState
import com.telvovel.ezscrub.capture.CaptureTileService
import com.telvovel.ezscrub.core.Scrubber
import com.telvovel.ezscrub.stubs.ShadowMediaProjectionManager
import com.telvovel.ezscrub.stubs.StartedComponents
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CaptureTest : AppTest() {

    /**
     * A getter, so each read sees the latest value of CaptureState's shared flow rather than a
     * copy taken once.
     */
    private val capture get() = CaptureState.state.value

    /**
     * Moves the main looper's clock forward by n seconds and runs whatever is due by then, which
     * is how countdown ticks happen in the test, then lets Compose settle.
     */
    private fun seconds(n: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))
        app.waitForIdle()
    }

    /**
     * Clicks the button and hands the started service to StartedComponents, so the countdown
     * begins in the service before the test checks its state.
     */
    private fun captureNow() {
        click("Capture now")
        StartedComponents.services(app.activity)
        app.waitForIdle()
    }

    @Test
    fun capturesTheScreenIntoPicturesAndTheList() {
        click("Start capture")
        // The first start explains the limits, then asks once for notifications.
        app.onNodeWithText("Capturing the screen").assertExists()
        app.onNodeWithText("Continue").performClick()
        app.waitForIdle()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermission(PackageManager.PERMISSION_GRANTED))
        val consent = StartedComponents.activity(app.activity)
        ShadowMediaProjectionManager.grant(consent)
        assertTrue(consent.isFinishing)
        StartedComponents.services(app.activity)
        app.waitForIdle()
        assertTrue(capture.active)
        seconds(1)

        captureNow()
        // The countdown starts at 3 right after the click, and three one-second steps take it down
        // to the save.
        assertEquals(3, capture.countdown)
        app.onAllNodesWithText("Capturing in 3…").onFirst().assertExists()
        seconds(1); seconds(1); seconds(1)
        // Saving happens off the main thread, so until polls while also running what the worker
        // posts back.
        until { capture is CaptureState.S.Saved }
        val saved = capture as CaptureState.S.Saved
        assertTrue(saved.lastMessage!!.startsWith("Saved to Pictures/EzScrub as EzScrub_"))
        until { model.state.value.photos.size == 1 && model.state.value.loading == 0 }
        assertEquals(saved.uris.single().toString(), model.state.value.photos.single().uri)
        // MediaStore row 1 is the only picture saved so far, and its bytes must scan clean.
        val pictures = app.activity.contentResolver.openInputStream(Uri.parse("content://media/external_primary/images/media/1"))!!.readBytes()
        assertTrue(Scrubber.scan(pictures).isClean)
        // Exactly one insert at this point, and it was filed under Pictures/EzScrub.
        assertEquals("Pictures/EzScrub", shadowOf(app.activity.contentResolver).insertStatements.single()
            .contentValues.getAsString("relative_path"))

        // The Quick Settings tile captures while capture is on.
        Robolectric.buildService(CaptureTileService::class.java).create().get().onClick()
        // While capture is active, a tile click starts the capture service with ACTION_CAPTURE
        // rather than asking for consent.
        assertEquals(CaptureService.ACTION_CAPTURE, shadowOf(app.activity.application).peekNextStartedService().action)
        StartedComponents.services(app.activity)
        seconds(1); seconds(1); seconds(1)
        until { model.state.value.photos.size == 2 }

        // A protected screen comes out black and is reported, not saved.
        click("Off")
        // A black foreground makes every frame of the window black, as a protected screen would
        // look.
        app.activity.window.decorView.foreground = ColorDrawable(Color.BLACK)
        seconds(1)
        captureNow()
        until { capture.lastMessage?.contains("came out black") == true }
        // Still two inserts, so the black frame produced a message instead of a third file.
        assertEquals(2, shadowOf(app.activity.contentResolver).insertStatements.size)
        // Clears the foreground so it does not affect anything the test does later.
        app.activity.window.decorView.foreground = null

        click("Stop capture")
        StartedComponents.services(app.activity)
        app.waitForIdle()
        assertFalse(capture.active)
        app.onNodeWithText("Start capture").assertExists()
        click("Add tile")
        // Off, the tile asks for consent again.
        Robolectric.buildService(CaptureTileService::class.java).create().get().onClick()
        // Once capture is stopped, the tile opens CaptureConsentActivity instead of capturing.
        assertEquals(CaptureConsentActivity::class.java.name, shadowOf(app.activity.application).nextStartedActivity.component!!.className)
    }
}
