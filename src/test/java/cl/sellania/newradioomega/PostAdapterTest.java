/*
 * Robolectric tests of the playlist adapter that MainActivity builds from M3U text, and of
 * FindStream, which turns a page or service address into a stream for the player. setUp starts the
 * main screen against the stub, drops its battery request, parses M3U with the stub's base filled
 * in and builds the adapter with the activity's open listener. Most tests call FindStream and read
 * the STREAM extra of the next started PlayerActivity. The hidden WebViews it creates are captured
 * by the RecordingWebView shadow that Config installs.
 */
package cl.sellania.newradioomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostAdapterTest.RecordingWebView.class)
public class PostAdapterTest {
    /**
     * Two entries. The first has a logo, a group title containing a comma and a display name
     * containing a comma; the second uses CRLF line ends and has an option line between its EXTINF
     * and its address. setUp replaces {base}.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"{base}img/fondo.png?post=1\" group-title=\"Noticias, en vivo\",Canal Uno, HD\n"
            + "{base}audio.wav?post=1\n"
            + "#EXTINF:-1 group-title=\"Adultos\",Nocturno\r\n"
            + "#EXTVLCOPT:http-user-agent=Radio\r\n"
            + "{base}audio.wav?post=2\r\n";

    /** Keeps the last WebView that got a client or a script interface, as PostAdapter's hidden ones do. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so a test can reach the WebView that FindStream made; scrape clears it before
         * each use.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            last = real;
            super.setWebViewClient(client);
        }

        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            last = real;
            super.addJavascriptInterface(object, name);
        }
    }

    private String base;
    private MainActivity activity;
    private PostAdapter adapter;

    @Before
    public void setUp() {
        base = Stub.pointAppAtStub();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        List<Post> posts = activity.parseM3u(M3U.replace("{base}", base));
        adapter = new PostAdapter(activity, posts, activity.openListener);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String streamOfNextPlayer() {
        // FindStream may start the player from a background callback, so this polls before taking
        // the intent.
        Stub.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = started();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("STREAM");
    }

    private void waitForToast(int text) {
        Stub.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private View row(int position) {
        // Builds a fresh row on each call, with no old view to recycle.
        return adapter.getView(position, null, new FrameLayout(activity));
    }

    @Test
    public void rowsShowTheTitleDescriptionAndImageOfEachPost() {
        assertEquals(2, adapter.getCount());
        View first = row(0);
        assertEquals("Canal Uno, HD", ((TextView) first.findViewById(R.id.textoTitulo)).getText().toString());
        assertEquals("Noticias, en vivo", ((TextView) first.findViewById(R.id.textoDescripcion)).getText().toString());
        assertEquals("Nocturno", ((TextView) row(1).findViewById(R.id.textoTitulo)).getText().toString());
        // The image view asks for its image once it is laid out.
        first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        first.layout(0, 0, first.getMeasuredWidth(), first.getMeasuredHeight());
        Stub.waitFor(() -> Stub.server().last("/img/fondo.png?post=1") != null);
    }

    @Test
    public void filterMatchesTitleOrDescriptionInAnyCase() {
        // Filtering publishes its results later, so each check polls. ADULT matches the
        // description Adultos regardless of case, uno matches the title Canal Uno, HD, and the
        // empty string brings both rows back.
        adapter.getFilter().filter("ADULT");
        Stub.waitFor(() -> adapter.getCount() == 1);
        assertEquals("Nocturno", adapter.itemsFiltered.get(0).getTitulo());
        adapter.getFilter().filter("uno");
        Stub.waitFor(() -> adapter.getCount() == 1 && adapter.itemsFiltered.get(0).getTitulo().equals("Canal Uno, HD"));
        adapter.getFilter().filter("");
        Stub.waitFor(() -> adapter.getCount() == 2);
    }

    @Test
    public void clickOnARowShowsTheLoadingDialogAndPlaysItsStream() {
        row(0).performClick();
        assertEquals(base + "audio.wav?post=1", streamOfNextPlayer());
        // The loading dialog is dismissed once the player has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void protectedPostGoesToThePasswordPromptWhileParentalControlIsOn() {
        // With enable_pass set, a click on row 1, the Adultos entry, opens the password prompt and
        // starts nothing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enable_pass", true).commit();
        row(1).performClick();
        assertNull(started());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.password));
    }

    @Test
    public void acestreamGoesToAnotherApp() {
        // acestream addresses go through ACTION_VIEW to whatever app handles them.
        adapter.FindStream("acestream://0123abcd", "");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("acestream://0123abcd", intent.getDataString());
    }

    @Test
    public void facebookBuildsThePlaylistWithItsHeaders() {
        adapter.FindStream("https://www.facebook.com/radio/videos/123", "");
        // The video id 123 taken from the address goes into the playlist address, and each fixed
        // header follows after a bar.
        assertEquals("https://www.facebook.com/video/playback/playlist.m3u8?v=123|Origin: https://www.facebook.com"
                + "|Referer: https://www.facebook.com/|Sec-Fetch-Mode: cors", streamOfNextPlayer());
    }

    @Test
    public void twitchAsksForTheChannelsTokenAndANoticeShowsWhenItFails() throws Exception {
        adapter.FindStream("https://www.twitch.tv/canalprueba", "");
        // The token JSON the stub returns for the channel; the expected address carries
        // StubServer.sign of it and the token URL-encoded as UTF-8.
        String token = "{\"channel\":\"canalprueba\"}";
        assertEquals("http://usher.twitch.tv/api/channel/hls/canalprueba.m3u8?player=twitchweb&sig="
                + StubServer.sign(token) + "&token=" + URLEncoder.encode(token, "UTF-8"), streamOfNextPlayer());
        assertEquals("https://twitch.tv/canalprueba", Stub.server().last("/api/channels/canalprueba/").headers.getFirst("Referer"));

        // With the token server unreachable, FindStream shows e_stream and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("servidor_twitch", "http://127.0.0.1:1/").commit();
        adapter.FindStream("https://www.twitch.tv/canalprueba", "");
        waitForToast(R.string.e_stream);
        assertNull(started());
    }

    @Test
    public void findScrapesThePageForTheFileAndOpensItWithItsReferer() {
        // An empty mode still finds the clip on the sendvid page, and Findfilem3u8 looks for a
        // playlist; a found file gets its page as Referer. Findfilemp4 on a page without one shows
        // e_n_disp.
        adapter.FindStream(base + "sendvid/v.html", "");
        assertEquals(base + "video/clip.mp4|Referer:" + base + "sendvid/v.html", streamOfNextPlayer());
        adapter.FindStream(base + "canal.html", "canal Findfilem3u8");
        assertEquals(base + "video/index.m3u8|Referer:" + base + "canal.html", streamOfNextPlayer());
        adapter.FindStream(base + "pagina.html", "Findfilemp4");
        waitForToast(R.string.e_n_disp);
        assertNull(started());
    }

    @Test
    public void youtubeOpensTheEscapedPlaylistOfThePage() {
        // The page holds the playlist address in escaped form; the stream must be the unescaped
        // address, with no headers.
        adapter.FindStream(base + "youtube/watch.html", "");
        assertEquals(base + "video/index.m3u8", streamOfNextPlayer());
    }

    @Test
    public void packedScriptIsUnpackedInAWebViewThatHandsBackThePlaylist() {
        String page = base + "wigistream/e.html";
        adapter.FindStream(page, "");
        Stub.waitFor(() -> RecordingWebView.last != null);
        RecordingWebView web = (RecordingWebView) shadowOf(RecordingWebView.last);
        // The packed script the stub page holds. The page loaded into the WebView must embed it as
        // Base64 without line wraps and call Android.getData, the interface registered under that
        // name.
        String script = "eval(function(p,a,c,k,e,d){return p}('var f=\"" + base + "video/index.m3u8\";',0,0,''.split('|'),0,{}))";
        String html = web.getLastLoadData().data;
        assertTrue(html.contains(Base64.encodeToString(script.getBytes(), Base64.NO_WRAP)));
        assertTrue(html.contains("Android.getData("));
        PostAdapter.WebAppInterface android = (PostAdapter.WebAppInterface) web.getJavascriptInterface("Android");
        // Calls back as the page's script would, with the unpacked code and the page address; the
        // playlist found in it opens with the page as Referer.
        android.getData("var f=\"" + base + "video/index.m3u8\";", page);
        assertEquals(base + "video/index.m3u8|Referer:" + page, streamOfNextPlayer());
    }

    private static WebResourceRequest request(String url) {
        // A bare subresource GET without headers, enough for the client's shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Scrapes the page in a hidden WebView and lets it ask for the given addresses. */
    private void scrape(String... requests) {
        // Cleared so the shadow read next belongs to the WebView made by this call and not to an
        // earlier one.
        RecordingWebView.last = null;
        adapter.FindStream(base + "pagina.html", "web");
        ShadowWebView web = shadowOf(RecordingWebView.last);
        assertEquals(base + "pagina.html", web.getLastLoadedUrl());
        for (String url : requests) {
            // Hands each address to the client as if the page had requested it.
            web.getWebViewClient().shouldInterceptRequest(RecordingWebView.last, request(url));
        }
    }

    @Test
    public void webPageIsScrapedForAPlaylistOrOpenedInTheBrowser() {
        scrape(base + "uno.m3u8", base + "logo.png", base + "dos.m3u8");
        // With uno and dos requested, dos has already been started when the calls return; with
        // only uno the start comes later and the test polls; with no playlist at all, the page
        // opens in WebviewActivity. Here Referer: is followed by a space.
        assertEquals(base + "dos.m3u8|Referer: " + base + "pagina.html", started().getStringExtra("STREAM"));
        scrape(base + "uno.m3u8");
        assertNull(started());
        assertEquals(base + "uno.m3u8|Referer: " + base + "pagina.html", streamOfNextPlayer());
        scrape();
        Stub.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WebviewActivity.class.getName(), started().getComponent().getClassName());

        // With media_force off, the page is not scraped and opens straight in the in-app browser.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("media_force", false).commit();
        adapter.FindStream(base + "pagina.html", "web");
        Intent browser = started();
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(base + "pagina.html", browser.getStringExtra("STREAM"));
    }
}
