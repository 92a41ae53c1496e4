/*
 * Renders the screen-capture card for the main screen and the dialog that lists what capture can
 * and can't do. CaptureSection holds no state of its own. It reads every value from a CaptureUi
 * snapshot and passes every tap to a lambda on Actions, so the status text, buttons, selected
 * countdown and switch change only when the caller recomposes with a new CaptureUi. The limits
 * text lives in CAPTURE_LIMITS and is shown by CaptureLimitsDialog. The card only requests that
 * dialog through showCaptureLimits, so the caller decides when to show it and what confirm and
 * dismiss do.
 */
package com.telvovel.ezscrub.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** In-session capture control state. */
data class CaptureUi(
    val active: Boolean = false,
    val countdown: Int = 0,
    val busy: Boolean = false,
    val delay: Int = 3,
    val applyWatermark: Boolean = true,
    val lastMessage: String? = null,
    val canAddTile: Boolean = false,
)

/**
 * Each string becomes one bullet in CaptureLimitsDialog, in list order, so adding an entry adds a
 * bullet with no other change.
 */
val CAPTURE_LIMITS = listOf(
    "Android asks for your OK each time capture starts. That's Android's rule for every app.",
    "Screens an app marks as protected come out black: WhatsApp view-once, some Snapchat snaps, banking apps, password screens, Netflix and other DRM video. Android enforces this and EzScrub doesn't try to get around it. EzScrub tells you when a capture is black.",
    "Some apps can tell they're being captured or recorded (Android 15+ lets apps know), and Snapchat may still notify the sender.",
    "While capture is on, Android shows its own screen-sharing indicator (on Android 15+, a chip in the status bar). It can appear in the top bar of your captures.",
    "Only capture what you're allowed to. Saved captures have no metadata and go to Pictures/EzScrub. EzScrub has no internet access.",
)

/** The screen-capture explainer dialog. */
@Composable
fun CaptureLimitsDialog(confirmLabel: String = "Got it", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel, so only the
    // confirm button reaches onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Capturing the screen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CAPTURE_LIMITS.forEach {
                    Text(
                        "• $it",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Screen-capture section: status line and badge, Start / Capture-now / Stop buttons, the
 * countdown setting used by the notification and the tile, and the watermark toggle. Reads its
 * state from [CaptureUi] and routes intents via [Actions].
 */
@Composable
fun CaptureSection(c: CaptureUi, actions: Actions) {
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        // The border turns primary while capture is active, matching the camera badge further
        // down, and is the outline colour otherwise.
        border = BorderStroke(1.dp, if (c.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Capture screen",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        when {
                            // countdown is the live number of seconds left, while delay below
                            // is the chosen setting.
                            c.countdown > 0 -> "Capturing in ${c.countdown}…"
                            c.busy -> "Capturing…"
                            c.active -> "On — capture from the notification or Quick Settings tile"
                            else -> "Screenshot any app, saved with no metadata"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Surface(
                    shape = CircleShape,
                    color = if (c.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(Modifier.padding(10.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Filled.PhotoCamera,
                            contentDescription = null,
                            tint = if (c.active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // The active flag shows either the Start button alone or the Capture-now and Stop
            // pair, never both.
            if (!c.active) {
                EzButton(actions.startCapture, Modifier.fillMaxWidth().height(48.dp)) {
                    Text("Start capture")
                }
            } else {
                // Only busy disables the button. The label switches to the remaining seconds
                // whenever countdown is above zero, with the same wording as the status line.
                EzButton(
                    actions.captureNow,
                    Modifier.fillMaxWidth().height(48.dp),
                    enabled = !c.busy,
                ) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (c.countdown > 0) "Capturing in ${c.countdown}…" else "Capture now")
                }
                Spacer(Modifier.height(8.dp))
                EzOutlinedButton(actions.stopCapture, Modifier.fillMaxWidth().height(44.dp)) {
                    Text("Stop capture")
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Countdown (notification & tile)", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            // These are the offered delays in seconds, and 0 is labelled Off. A segment is
            // selected only when it equals delay, so a stored value outside this list
            // leaves no segment highlighted.
            val opts = listOf(0, 3, 5)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The index and list size go to itemShape so that only the first and last segments
                // get rounded outer corners.
                opts.forEachIndexed { i, sec ->
                    SegmentedButton(
                        selected = c.delay == sec,
                        onClick = { actions.setCaptureDelay(sec) },
                        shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                        label = { Text(if (sec == 0) "Off" else "${sec}s") },
                    )
                }
            }
            Text(
                "Gives the notification shade time to close so it isn't in the picture.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )

            // Watermark toggle for screen captures.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Add my watermark to captures", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Uses the watermark you set below. Format and quality follow “Save”.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch is controlled. checked always mirrors applyWatermark, and a toggle
                // only calls setCaptureWatermark, so the switch visibly flips once the caller
                // supplies an updated CaptureUi.
                Switch(checked = c.applyWatermark, onCheckedChange = actions.setCaptureWatermark)
            }

            Spacer(Modifier.height(6.dp))
            Text(
                "Saved to Pictures/EzScrub. Protected screens (view-once, banking, DRM video) come out black — Android enforces that.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = actions.showCaptureLimits) { Text("What gets captured?") }
                // The Add tile button is left out when canAddTile is false, so the row then holds
                // only the limits link, aligned to the end.
                if (c.canAddTile) {
                    TextButton(onClick = actions.addTile) { Text("Add tile") }
                }
            }
            // The message pill and its spacer show only when lastMessage is non-null, and a null
            // value removes both, so the card gets no empty gap.
            c.lastMessage?.let {
                Spacer(Modifier.height(4.dp))
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
