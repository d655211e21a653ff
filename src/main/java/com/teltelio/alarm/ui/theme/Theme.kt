/*
 * Sets up fixed light and dark color schemes, a corner-radius scale and a type scale.
 * HolidayAlarmTheme hands all three to MaterialTheme for the content it wraps. The darkTheme flag
 * defaults to the system setting, so callers usually pass only content, and an explicit value
 * overrides the system. Slots left unset in the color schemes and the type scale keep the library
 * defaults.
 */
package com.teltelio.alarm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the listed slots are overridden, and any others come from lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1B6EF3),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E5FF),
    onPrimaryContainer = Color(0xFF00295C),
    secondary = Color(0xFF4A5464),
    tertiary = Color(0xFFE5484D),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE4E6),
    onTertiaryContainer = Color(0xFF6E1113),
    background = Color(0xFFF4F5F9),
    onBackground = Color(0xFF17181A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF17181A),
    surfaceVariant = Color(0xFFEFF0F5),
    onSurfaceVariant = Color(0xFF8A9099),
    outline = Color(0xFFE3E5EB)
)

/**
 * Sets the same slots as LightColors, so switching modes changes every overridden color together,
 * and unlisted slots fall back to darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB5FF),
    onPrimary = Color(0xFF00305F),
    primaryContainer = Color(0xFF14489F),
    onPrimaryContainer = Color(0xFFD9E5FF),
    secondary = Color(0xFFB7C0D0),
    tertiary = Color(0xFFFF8589),
    onTertiary = Color(0xFF5F1215),
    tertiaryContainer = Color(0xFF8C2226),
    onTertiaryContainer = Color(0xFFFFDADA),
    background = Color(0xFF0B0C0F),
    onBackground = Color(0xFFE4E6EA),
    surface = Color(0xFF17181C),
    onSurface = Color(0xFFE4E6EA),
    surfaceVariant = Color(0xFF23252B),
    onSurfaceVariant = Color(0xFF9BA1AB),
    outline = Color(0xFF34363D)
)

// One UI 圆角：从 10dp 到 28dp
private val OneUiShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

// One UI typography: bold headline, light display numbers
private val OneUiTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Light, fontSize = 92.sp, letterSpacing = (-3).sp),
    displayMedium = TextStyle(fontWeight = FontWeight.Light, fontSize = 64.sp, letterSpacing = (-2).sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 32.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 19.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp)
)

/**
 * Content reads these colors, shapes and text styles through MaterialTheme, so it must be composed
 * inside this wrapper to pick them up.
 */
@Composable
fun HolidayAlarmTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the color scheme depends on darkTheme, and shapes and typography are the same in both
    // modes.
    val colors = if (darkTheme) DarkColors else LightColors
    // Components that don't set their own colors or styles inherit these. For example,
    // NumberWheelItemContent's primary and onSurfaceVariant text colors are resolved here,
    // blue-toned in light mode and lighter tones in dark mode.
    MaterialTheme(
        colorScheme = colors,
        typography = OneUiTypography,
        shapes = OneUiShapes,
        content = content
    )
}
