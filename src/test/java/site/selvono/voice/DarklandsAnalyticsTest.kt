/*
 * Checks under Robolectric how DarklandsAnalytics cleans event names and parameters before they
 * reach Firebase Analytics. The Logged shadow replaces FirebaseAnalytics.logEvent and appends each
 * call to a shared list. The test sends four events and a screen view, then reads that list in
 * order, so its indices count only what was actually logged.
 */
package site.selvono.voice

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import site.selvono.voice.analytics.DarklandsAnalytics

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DarklandsAnalyticsTest.Logged::class], instrumentedPackages = ["com.google.firebase.analytics.FirebaseAnalytics"])
class DarklandsAnalyticsTest {
    /** Keeps what reaches Firebase Analytics. */
    @Implements(FirebaseAnalytics::class)
    class Logged {
        @Implementation
        fun logEvent(name: String, params: Bundle?) { events += name to params!! }

        companion object {
            /**
             * Kept in the companion so every shadow instance adds to the same list the test reads.
             */
            val events = mutableListOf<Pair<String, Bundle>>()
        }
    }

    @Test fun namesAndParametersAreCleanedBeforeTheyAreLogged() {
        DarklandsAnalytics.initialize(RuntimeEnvironment.getApplication())
        val many = Array(21) { "p$it" to it }
        DarklandsAnalytics.event("Voz: Conectada!", "Red Tipo" to "x".repeat(150), "ok" to true, "n" to 3, "f" to 1.5f, "nada" to null, "" to 1)
        // An empty event name logs nothing, so the next logged event, "many", ends up at index 1.
        DarklandsAnalytics.event("", "a" to 1)
        // Twenty-one parameters, p0 to p20, are sent; only the first 20 are kept, so p20 is
        // missing.
        DarklandsAnalytics.event("many", *many)
        DarklandsAnalytics.screen("Main Menu!")

        // From the assertions below: "Voz: Conectada!" becomes "voz_conectada_", with ": " and "!"
        // each turned into one underscore. The 150-character value is cut to 100. true and 3 are
        // stored as longs, 1.5f as a double, and the null value and the empty key are left out.
        val (name, params) = Logged.events[0]
        assertEquals("voz_conectada_", name)
        assertEquals(100, params.getString("red_tipo")!!.length)
        assertEquals(1L to 3L, params.getLong("ok") to params.getLong("n"))
        assertEquals(1.5, params.getDouble("f"), 0.0)
        assertEquals(setOf("red_tipo", "ok", "n", "f"), params.keySet())
        assertEquals("many", Logged.events[1].first)
        assertFalse(Logged.events[1].second.containsKey("p20"))
        assertEquals(20, Logged.events[1].second.size())
        assertEquals(FirebaseAnalytics.Event.SCREEN_VIEW to "main_menu_", Logged.events[2].let { it.first to it.second.getString(FirebaseAnalytics.Param.SCREEN_NAME) })
    }
}
