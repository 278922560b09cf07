/*
 * Wraps Compose content in a dark Material 3 theme built from the BlockColors palette. A fixed
 * color scheme maps Material roles to palette colors, while typography and shapes are copied from
 * the enclosing MaterialTheme with a few slots overridden before all three are passed on.
 */
package site.selvono.voice.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Created once at file load. There is no light counterpart, so the theme stays dark whatever the
 * system setting. Roles not named here keep darkColorScheme defaults.
 */
private val darkScheme = darkColorScheme(
    primary = BlockColors.Grass,
    onPrimary = Color.White,
    primaryContainer = BlockColors.GrassDark,
    onPrimaryContainer = BlockColors.Text,
    secondary = BlockColors.Dirt,
    onSecondary = Color.White,
    secondaryContainer = BlockColors.DirtDark,
    onSecondaryContainer = BlockColors.Text,
    tertiary = BlockColors.Gold,
    onTertiary = Color.White,
    tertiaryContainer = BlockColors.GoldDark,
    onTertiaryContainer = BlockColors.Text,
    background = BlockColors.Night,
    onBackground = BlockColors.Text,
    surface = BlockColors.DeepStone,
    onSurface = BlockColors.Text,
    surfaceVariant = BlockColors.ObsidianRaised,
    onSurfaceVariant = BlockColors.Text,
    error = BlockColors.Redstone,
    onError = Color.White,
    outline = BlockColors.StoneLight,
    outlineVariant = BlockColors.Stone,
)

@Composable
fun SelvoNoMinecraftTheme(content: @Composable () -> Unit) {
    // copy starts from the enclosing theme's typography, so unlisted styles such as titleLarge are
    // inherited. Each listed style is replaced whole, so it keeps no line height or letter spacing
    // from the base.
    val typography = MaterialTheme.typography.copy(
        displaySmall = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace),
        headlineSmall = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
        bodyLarge = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace),
        bodyMedium = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
        labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
    )
    // Only small, medium and large change; extraSmall and extraLarge come from the enclosing
    // theme.
    val shapes = MaterialTheme.shapes.copy(
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(22.dp),
    )
    // Content reads these through MaterialTheme.colorScheme, shapes and typography.
    MaterialTheme(
        colorScheme = darkScheme,
        shapes = shapes,
        typography = typography,
        content = content,
    )
}
