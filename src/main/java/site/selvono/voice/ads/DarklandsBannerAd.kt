/*
 * Shows an inline adaptive AdMob banner, but only while the consent state says ads may be
 * requested. One AdView is built per context and width, and it starts loading as soon as it is
 * created. Its listener writes the loaded and failed Compose states, which decide whether anything
 * is drawn and how tall it is.
 */
package site.selvono.voice.ads

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import site.selvono.voice.BuildConfig

@Composable
fun DarklandsBannerAd(modifier: Modifier = Modifier) {
    val canRequestAds by AdsConsentManager.canRequestAds.collectAsStateWithLifecycle()
    // Nothing is composed while consent is false; collecting the flow recomposes this once it
    // turns true.
    if (!canRequestAds) return

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Reserves 32dp of margin with a 320dp floor: a 411dp screen gives 379, while a 300dp screen
    // gives 268, raised to 320.
    val availableWidthDp = (configuration.screenWidthDp - 32).coerceAtLeast(320)

    var loaded by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // A width change, such as rotation, builds a new AdView and sends a new request. The effect
    // below destroys the old view.
    val adView = remember(context, availableWidthDp) {
        AdView(context).apply {
            adUnitId = BuildConfig.ADMOB_BANNER_UNIT_ID
            // The 50 is the maximum height passed for the inline adaptive size.
            setAdSize(AdSize.getInlineAdaptiveBannerAdSize(availableWidthDp, 50))
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // These writes go to remembered state, so the banner recomposes when the load
                    // result arrives.
                    loaded = true
                    failed = false
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loaded = false
                    failed = true
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    DisposableEffect(adView) {
        onDispose { adView.destroy() }
    }

    // After a failed load nothing is drawn, not even the label.
    if (failed) return

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loaded) {
            Text(
                text = "PUBLICIDAD",
                style = MaterialTheme.typography.labelSmall
            )
        }
        AndroidView(
            factory = { adView },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (loaded) 50.dp else 1.dp)
        )
    }
}
