package com.telvovel.ezscrub.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// EZScrub palette, with Light and Dark variants that follow the system setting.
val RobinEgg = Color(0xFFA6E1E8)   // soft accent
val OnRobinEgg = Color(0xFF0B2A33) // high-contrast text on the accent
val Teal = Color(0xFF2E8C99)       // primary action color

// Destructive-action red.
val Danger = Color(0xFFB3261E)      // light scheme
val DangerDark = Color(0xFFF2B8B5)  // dark scheme

// "Scrubbed / good" green for check marks and scan-complete messaging.
val Good = Color(0xFF1E7A46)    // light scheme
/**
 * goodColor picks this or Good from the current background's luminance rather than the darkTheme
 * flag, so a forced darkTheme still gets a matching green. Dark background 0E1416 weighs about
 * 0.07 (dark, so GoodDark); light F3F6F7 about 0.96 (Good).
 */
val GoodDark = Color(0xFF8FD6A8) // dark scheme

private val Light = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = RobinEgg,
    onPrimaryContainer = OnRobinEgg,
    secondary = OnRobinEgg,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEFF2),
    onSecondaryContainer = OnRobinEgg,
    background = Color(0xFFF3F6F7),
    onBackground = Color(0xFF151C1E),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF151C1E),
    surfaceVariant = Color(0xFFE3ECEE),
    onSurfaceVariant = Color(0xFF3F4A4D),
    error = Danger,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF6F797C),
    outlineVariant = Color(0xFFC6D0D3),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFF7FAFB),
    surfaceContainerHighest = Color(0xFFE9F0F2),
)

/**
 * The accent moves to primary here, while EzButton always uses RobinEgg, so EzButton matches
 * primary only in the dark scheme.
 */
private val Dark = darkColorScheme(
    primary = RobinEgg,
    onPrimary = OnRobinEgg,
    primaryContainer = Color(0xFF1F4F57),
    onPrimaryContainer = Color(0xFFD5F3F7),
    secondary = RobinEgg,
    onSecondary = OnRobinEgg,
    secondaryContainer = Color(0xFF22363A),
    onSecondaryContainer = Color(0xFFD5F3F7),
    background = Color(0xFF0E1416),
    onBackground = Color(0xFFE1E8EA),
    surface = Color(0xFF162024),
    onSurface = Color(0xFFE1E8EA),
    surfaceVariant = Color(0xFF26343A),
    onSurfaceVariant = Color(0xFFBFC9CC),
    error = DangerDark,
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0xFF899396),
    outlineVariant = Color(0xFF3F4A4D),
    surfaceContainer = Color(0xFF162024),
    surfaceContainerHigh = Color(0xFF1C282C),
    surfaceContainerHighest = Color(0xFF243237),
)

/**
 * darkTheme defaults to the system setting; passing it explicitly overrides that for everything
 * below.
 */
@Composable
fun EzScrubTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Shapes not listed here (extraSmall, extraLarge) keep their Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        // Global shape scale: restrained, rounded corners without going pill-shaped.
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp),
        ),
        content = content,
    )
}

// Branded button styling for primary actions: robin-egg container with dark text.
@Composable
fun EzButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Container and content colors are fixed rather than read from the scheme, so the button looks
    // the same in both themes. Disabled colors still come from ButtonDefaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = RobinEgg,
            contentColor = OnRobinEgg,
        ),
        content = content,
    )
}

/**
 * Outlined action button with the theme's default outlined styling, for secondary actions.
 */
@Composable
fun EzOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // No colors are passed, so this button follows whichever scheme EzScrubTheme selected.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = content,
    )
}

// Success green, picked per theme from the luminance of the current background.
@Composable
fun goodColor(): Color =
    if (MaterialTheme.colorScheme.background.luminanceIsDark()) GoodDark else Good

// Perceptual luminance below one half counts as a dark color.
private fun Color.luminanceIsDark(): Boolean = red * 0.299f + green * 0.587f + blue * 0.114f < 0.5f
