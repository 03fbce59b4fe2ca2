/*
 * Robolectric tests of the player screen, each opening it with a STREAM extra that points at the
 * stub server. A stream string is an address that may be followed by |Name:value header pairs. The
 * tests check those headers on the stub's recorded requests, the restart and release cycle, the
 * two buttons, and the error path that retries and then closes the screen.
 */
package cl.sellania.newradioomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.Headers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private String base;

    @Before
    public void setUp() {
        base = Stub.pointAppAtStub();
    }

    private ActivityController<PlayerActivity> controller;

    /**
     * Keeps the controller so a test can drive pause and resume afterwards.
     */
    private PlayerActivity open(String stream) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("STREAM", stream);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private long requests(String path) {
        // Counts the recorded requests whose path, query included, equals the given one.
        return Stub.server().received().stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void playsHlsWithTheHeadersOfTheStreamString() {
        // The asserts below require each pair to split at its first colon, so X-Clave keeps a:b,
        // and a pair with an empty value to be left out.
        PlayerActivity activity = open(base + "video/index.m3u8?hls=1|Referer:http://radio.example/tv|X-Clave:a:b|Sin-Valor:");
        Stub.waitFor(() -> Stub.server().last("/video/seg0.mp3") != null);
        for (String path : new String[] {"/video/index.m3u8?hls=1", "/video/seg0.mp3"}) {
            Headers headers = Stub.server().last(path).headers;
            // Both the playlist and its segment must carry the activity's ua as User-Agent
            // together with the given headers.
            assertEquals(activity.ua, headers.getFirst("User-Agent"));
            assertEquals("http://radio.example/tv", headers.getFirst("Referer"));
            assertEquals("a:b", headers.getFirst("X-Clave"));
            assertFalse(headers.containsKey("Sin-Valor"));
        }
        Stub.waitFor(() -> activity.findViewById(R.id.pBar).getVisibility() == View.GONE);
    }

    @Test
    public void playsAPlainFileAndStartsItAgainWhenItEnds() {
        PlayerActivity activity = open(base + "audio.wav?player=1");
        Stub.waitFor(() -> activity.findViewById(R.id.pBar).getVisibility() == View.GONE);
        // A second request for the same file shows the player started it again after it ended,
        // while the screen stays open.
        Stub.waitFor(() -> requests("/audio.wav?player=1") >= 2);
        assertFalse(activity.isFinishing());
        // Leaving the screen releases the player; coming back plays again.
        controller.pause();
        long before = requests("/audio.wav?player=1");
        controller.resume();
        // After resume the file is requested again and the new player reaches the ready state.
        Stub.waitFor(() -> requests("/audio.wav?player=1") > before
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void buttonsCloseTheScreenAndHandTheBareAddressToAnotherApp() {
        PlayerActivity activity = open(base + "audio.wav|Referer:http://radio.example/");
        // landscape is not set in this test, so no orientation is forced; ScreensTest sets it and
        // expects landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.findViewById(R.id.cast).performClick();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // The address handed to the other app is only the part before the bar, without headers.
        assertEquals(base + "audio.wav", other.getDataString());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsLoadTheAddressInAWebViewRetryAndCloseTheScreen() {
        // The stub is expected to fail this file, so every load ends in an error.
        PlayerActivity activity = open(base + "falta.wav|Referer:http://radio.example/");
        Stub.waitFor(activity::isFinishing);
        // It closes on the sixth error: five retries followed the first one.
        assertEquals(6, activity.count);
        // After the last error the bare address, without headers, has been loaded into the
        // screen's WebView.
        assertEquals(base + "falta.wav", shadowOf(activity.mWebView).getLastLoadedUrl());
    }
}
