package site.selvono.voice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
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

    private fun saveSession() = SecureSessionStore(RuntimeEnvironment.getApplication())
        .save(VoiceSession("Steve", "session", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "device", "2099-01-01T00:00:00Z", "server", 1))

    @Test fun opensOnLoginAndOnTheTabsWithASavedSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Jugador o UUID").assertIsDisplayed()
            compose.onNodeWithText("Entrar").assertIsDisplayed()
        }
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
            compose.onNodeWithText("Perfil").performClick()
            compose.onNodeWithText("Opciones de privacidad").performScrollTo().performClick()
            assertTrue(AdsConsentManager.canRequestAds.value && AdsConsentManager.privacyOptionsRequired.value)
        }
    }
}
