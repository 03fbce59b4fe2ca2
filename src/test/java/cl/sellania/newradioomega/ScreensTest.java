/*
 * Robolectric tests of the in-app browser and the settings screen. The first opens WebviewActivity
 * with a stream string that has a Referer part and expects only the address before the bar to
 * load, with JavaScript on and a client set. The second changes each preference through the
 * screen, reads it back from the default shared preferences and checks that the landscape setting
 * makes the player request landscape.
 */
package cl.sellania.newradioomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void browserLoadsTheFirstPartWithJavaScriptAndKeepsLinksInside() {
        String page = Stub.pointAppAtStub() + "pagina.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("STREAM", page + "|Referer:http://radio.example/");
        WebView web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get().findViewById(R.id.navegador);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
    }

    @Test
    public void settingsAreStoredUnderTheKeysThatTheCodeReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each click flips a two-state preference; reading back with the opposite fallback proves
        // that a value was stored.
        fragment.findPreference("landscape").performClick();
        fragment.findPreference("media_force").performClick();
        ((SeekBarPreference) fragment.findPreference("tiempo_espera")).setValue(25);
        assertTrue(preferences.getBoolean("landscape", false));
        assertFalse(preferences.getBoolean("media_force", true));
        assertEquals(25, preferences.getInt("tiempo_espera", 10));

        // Built after landscape was stored, so the new player sees the setting when it is set up.
        Intent player = new Intent(activity, PlayerActivity.class).putExtra("STREAM", Stub.pointAppAtStub() + "audio.wav");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(PlayerActivity.class, player).setup().get().getRequestedOrientation());
    }
}
