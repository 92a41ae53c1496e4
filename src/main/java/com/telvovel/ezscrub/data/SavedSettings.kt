/*
 * Rebuilds watermark, output format, quality and capture options from SharedPreferences, using a
 * fixed default for every missing key. Stored enum names that no longer match fall back to a
 * default instead of throwing. decodeLogo shrinks large logo images by power-of-two sampling
 * before decoding them.
 */
package com.telvovel.ezscrub.data

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.telvovel.ezscrub.core.OutputFormat
import com.telvovel.ezscrub.core.WmPosition

/** Loads persisted preferences back into engine types. */
object SavedSettings {
    fun watermark(prefs: SharedPreferences): WatermarkSpec = WatermarkSpec(
        kind = runCatching {
            WmKind.valueOf(prefs.getString("wmKind", WmKind.NONE.name)!!)
        }.getOrDefault(WmKind.NONE),
        text = prefs.getString("wmText", null) ?: WatermarkSpec().text,
        textSizePct = prefs.getFloat("wmSize", 6f),
        color = prefs.getInt("wmColor", Color.WHITE),
        opacity = prefs.getFloat("wmOpacity", 0.7f),
        position = runCatching {
            WmPosition.valueOf(prefs.getString("wmPos", WmPosition.BOTTOM_RIGHT.name)!!)
        }.getOrDefault(WmPosition.BOTTOM_RIGHT),
        shadow = prefs.getBoolean("wmShadow", true),
        logoScalePct = prefs.getFloat("wmLogo", 25f),
    )

    fun outputFormat(prefs: SharedPreferences): OutputFormat =
        runCatching { OutputFormat.valueOf(prefs.getString("fmt", OutputFormat.SAME.name)!!) }
            .getOrDefault(OutputFormat.SAME)

    /**
     * This value is not clamped here, but encode clamps quality to 40..100.
     */
    fun quality(prefs: SharedPreferences): Int = prefs.getInt("quality", 92)

    /** Decodes the logo image, sampling very large ones down first. */
    fun decodeLogo(bytes: ByteArray): Bitmap {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        var sample = 1
        // Halving continues only while both sides stay at least 1024 wide and 256 tall: 5000×1200
        // stops at sample 4, giving 1250×300.
        while (probe.outWidth / (sample * 2) >= 1024 &&
            probe.outHeight / (sample * 2) >= 256) sample *= 2
        // If the bytes are unreadable, the probe leaves sample at 1, and the null result becomes
        // IllegalStateException.
        return checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })) {
            "Couldn't open the logo"
        }
    }

    // Preference keys for capture settings.
    const val CAP_DELAY = "capDelay"
    const val CAP_WATERMARK = "capWatermark"
    const val CAP_NOTICE = "capNoticeSeen"
    const val CAP_NOTIF_ASKED = "capNotifAsked"

    /** Capture delay, defaulting to 3 and clamped to 0..10. */
    fun captureDelay(prefs: SharedPreferences): Int =
        prefs.getInt(CAP_DELAY, 3).coerceIn(0, 10)

    /** Whether saved captures get the watermark; on by default. */
    fun captureWatermark(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(CAP_WATERMARK, true)
}
