/*
 * Launches MainActivity under Robolectric to check the screen it opens on. With no session it
 * shows the login form; with a session saved beforehand it shows the tabs. With a saved session it
 * also shows the advertising banner and the privacy options. Sessions are seeded by writing
 * straight into SecureSessionStore before each launch, so the activity finds them as if the player
 * had already signed in.
 */
package site.selvono.voice

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.selvono.voice.ads.AdsConsentManager
import site.selvono.voice.model.VoiceSession
import site.selvono.voice.secure.SecureSessionStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Writes through the same preferences-backed store the app reads, so a launch after this call
     * finds the session.
     */
    private fun saveSession() = SecureSessionStore(RuntimeEnvironment.getApplication())
        .save(VoiceSession("Steve", "session", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "device", "2099-01-01T00:00:00Z", "server", 1))

    @Test fun opensOnLoginAndOnTheTabsWithASavedSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Jugador o UUID").assertIsDisplayed()
            compose.onNodeWithText("Entrar").assertIsDisplayed()
        }
        // Saved only after the first launch has closed, so that launch sees no session and the
        // second one does.
        saveSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            for (tab in listOf("Voz", "Grupos", "Perfil")) compose.onNodeWithText(tab).assertIsDisplayed()
            compose.onNodeWithText("Conectar").assertExists()
        }
    }

    @Test fun consentBringsTheBannerAndThePrivacyOptions() {
        saveSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("PUBLICIDAD").assertIsDisplayed()
            it.onActivity { activity ->
                fun adView(view: View): AdView? = view as? AdView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::adView)
                assertEquals(BuildConfig.ADMOB_BANNER_UNIT_ID, adView(activity.window.decorView)?.adUnitId)
            }
            compose.onNodeWithText("Perfil").performClick()
            // performScrollTo comes first because the button must be on screen for the click to
            // land.
            compose.onNodeWithText("Opciones de privacidad").performScrollTo().performClick()
            assertTrue(AdsConsentManager.canRequestAds.value && AdsConsentManager.privacyOptionsRequired.value)
        }
    }
}
