/*
 * Starts MainActivity with the StandIn server running and both the microphone and notification
 * permissions granted, then lets the app settle. It prints every text on screen and saves a PNG
 * screenshot under target. The fixed 360 by 800 dp screen and native graphics mode let the drawn
 * bitmap show the real layout.
 */
package site.selvono.voice

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example of the README: MainActivity under Robolectric, the host on this machine, with
 * the stand-in voice server. Kept out of the test run: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        StandIn.start()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // At least two seconds of 20 ms rounds: each one lets Compose go idle and hands any
        // started service intent to VoiceForegroundService.
        repeat(100) {
            compose.waitForIdle()
            StandIn.deliverServiceIntents()
            Thread.sleep(20)
        }
        // Uses the unmerged tree so each Text node prints on its own line instead of being merged
        // into its parent.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val screen = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
