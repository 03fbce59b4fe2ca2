/*
 * Robolectric tests of the main screen, run against the stub server whose base address setUp gets.
 * start builds the activity, waits for the spinner to hide and then records every text the status
 * line takes, so tests can assert on the order of states. The drawer helpers reach the entry
 * submenu at index 2 and trigger items with performIdentifierAction, then read back the activity
 * that was started. flip and answer drive the parental-control switch and the password dialogs it
 * opens.
 */
package cl.sellania.newradioomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address returned by the stub; the expected stream and page addresses are built on it.
     */
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test and before start builds the activity.
        base = Stub.pointAppAtStub();
    }

    /**
     * Filled by the watcher that start adds, with one string per change of the status text, in
     * order. JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> statuses = new ArrayList<>();

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The watcher is added only after the spinner hides, so statuses misses texts shown while
        // loading; its first entry is the first change after a later action.
        Stub.waitFor(() -> activity.findViewById(R.id.proBar).getVisibility() == View.GONE);
        ((TextView) activity.findViewById(R.id.estado_senal)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.navigationMenu)).getMenu();
    }

    private Menu entries() {
        // Item 2 of the navigation menu holds the submenu of list entries, which the tests address
        // by index from 0 to 11.
        return drawer().getItem(2).getSubMenu();
    }

    private int shownDrawable(int id) {
        // Returns the resource id the play button's drawable was created from, so tests can tell
        // play_to_pause (playing) from pause_to_play (stopped).
        return shadowOf(((PlayPauseView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Picks a drawer entry and returns the activity it started, or null. */
    private Intent pick(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        // getNextStartedActivity also removes the intent from the queue, so each pick sees only
        // what its own click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLoadsTheStationSetAndAsksForTheBatteryExemption() {
        start();
        // The battery exemption request is the first activity started on launch; tests that check
        // later starts consume it first.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Radio Omega", text(R.id.titulo));
        assertEquals("La señal de prueba", text(R.id.subtitulo));
        assertEquals("Listo", text(R.id.estado_senal));
        int[] icons = {R.drawable.ic_baseline_music_note_24, R.drawable.ic_baseline_ondemand_video_24,
                R.drawable.ic_baseline_web_24, R.drawable.ic_baseline_email_24, R.drawable.ic_icons8_instagram,
                R.drawable.ic_icons8_facebook, R.drawable.ic_icons8_youtube_play, R.drawable.ic_icons8_twitter,
                R.drawable.ic_icons8_whatsapp, R.drawable.ic_baseline_contact_phone_24,
                R.drawable.ic_baseline_music_note_24, R.drawable.ic_arrow};
        // Twelve entries in this exact order; index 9 is checked to be titled Teléfono, and index
        // 11 opens the settings in a later test.
        assertEquals(icons.length, entries().size());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(entries().getItem(i).getIcon()).getCreatedFromResId());
        }
        assertEquals("Teléfono", entries().getItem(9).getTitle().toString());
        assertTrue(drawer().findItem(R.id.checkable_menu).getActionView() instanceof SwitchCompat);
        // The background image is fetched asynchronously, so the test polls the stub's request log
        // until it appears.
        Stub.waitFor(() -> Stub.server().last("/img/fondo.png") != null);
    }

    @Test
    public void unreachableServerHidesTheSpinnerAndAddsNoEntry() {
        // Points the list request at a loopback port that should refuse the connection, so loading
        // the list fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servidor_radio", "http://127.0.0.1:1/").commit();
        start();
        // A failed load leaves the submenu empty and the title blank; start still returns because
        // the spinner is hidden.
        assertEquals(0, entries().size());
        assertEquals("", text(R.id.titulo));
        // With no list there is no stream to play, and the password row still opens its dialog.
        activity.findViewById(R.id.play).performClick();
        // Without a stream to play, the button keeps its stopped image after the click.
        assertEquals(R.drawable.pause_to_play, shownDrawable(R.id.play));
        drawer().performIdentifierAction(R.id.checkable_menu, 0);
        assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.p1));
    }

    /**
     * Collects live threads named like ExoPlayer's playback thread; the difference between the
     * sets taken before and after start isolates the ones this activity created.
     */
    private static Set<Thread> playbackThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ExoPlayer:Playback")).collect(Collectors.toSet());
    }

    @Test
    public void playButtonPlaysTheLastAudioEntryAndStopsOnTheSecondPress() {
        Set<Thread> others = playbackThreads();
        start();
        Set<Thread> own = playbackThreads();
        own.removeAll(others);
        // The player is created during start, before any press of the button.
        assertFalse(own.isEmpty());
        View play = activity.findViewById(R.id.play);
        assertEquals(R.drawable.pause_to_play, shownDrawable(R.id.play));
        play.performClick();
        assertEquals(R.drawable.play_to_pause, shownDrawable(R.id.play));
        // The status goes through Cargando ... before Reproduciendo, so the first recorded change
        // must be the loading text.
        Stub.waitFor(() -> statuses.contains("Reproduciendo"));
        assertEquals("Cargando ...", statuses.get(0));
        // The last audio entry is the one played; its request carries canal=2, and the recorded
        // path includes the query.
        assertEquals("/audio.wav?canal=2", Stub.server().last("/audio.wav").path);
        play.performClick();
        assertEquals(R.drawable.pause_to_play, shownDrawable(R.id.play));
        Stub.waitFor(() -> text(R.id.estado_senal).equals("Detenido"));
        // Destroying the activity must end every playback thread it started, which the poll below
        // checks.
        controller.pause().stop().destroy();
        Stub.waitFor(() -> own.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void eachDrawerCodeGivesItsResult() {
        start();
        // Drops the battery exemption intent so each pick below reads only its own result.
        shadowOf(activity).getNextStartedActivity();
        // Entry 0 plays inside the app with canal=1 and starts no activity.
        assertNull(pick(entries(), 0));
        assertEquals(R.drawable.play_to_pause, shownDrawable(R.id.play));
        Stub.waitFor(() -> Stub.server().last("/audio.wav?canal=1") != null && statuses.contains("Reproduciendo"));

        Intent video = pick(entries(), 1);
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "video/index.m3u8", video.getStringExtra("STREAM"));
        // Opening the video entry stops the radio.
        Stub.waitFor(() -> text(R.id.estado_senal).equals("Detenido"));

        // Entries 2, 4, 5 and 7 open the in-app browser on stub pages; 3 is a mailto link, 6, 8
        // and 9 hand an address to another app, and 11 and the settings row both open
        // SettingsActivity.
        for (int i : new int[] {2, 4, 5, 7}) {
            Intent web = pick(entries(), i);
            assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("STREAM").startsWith(base + "pagina.html"));
        }
        assertEquals("mailto:contacto@radio.example", pick(entries(), 3).getDataString());
        assertEquals(base + "pagina.html?red=youtube", pick(entries(), 6).getDataString());
        assertEquals("https://api.whatsapp.com/send?phone=56900000000", pick(entries(), 8).getDataString());
        Intent tel = pick(entries(), 9);
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+56900000000", tel.getDataString());
        assertEquals(SettingsActivity.class.getName(), pick(entries(), 11).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), pick(drawer(), R.id.settings).getComponent().getClassName());
    }

    @Test
    public void homeButtonOpensAndClosesTheDrawer() {
        start();
        DrawerLayout drawerLayout = activity.findViewById(R.id.my_drawer_layout);
        // Robolectric draws no frames: computeScroll moves the drawer's animation on as drawing would.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Polls until the drawer is fully open. After the second press, isDrawerVisible turns
        // false only once the closing animation has ended.
        Stub.waitFor(() -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Stub.waitFor(() -> {
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerVisible(GravityCompat.START);
        });
    }

    private SwitchCompat flip(boolean on) {
        // Sets the switch while it reports itself pressed, as a touch would, and returns it so the
        // caller can check where it ends up.
        SwitchCompat sw = (SwitchCompat) drawer().findItem(R.id.checkable_menu).getActionView();
        sw.setPressed(true);
        sw.setChecked(on);
        sw.setPressed(false);
        return sw;
    }

    /** Fills the latest dialog's fields and presses a button of it. */
    private void answer(int button, String... fields) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Two values mean the set-password dialog with fields p1 and p2; one value means the
        // password prompt.
        int[] ids = fields.length == 2 ? new int[] {R.id.p1, R.id.p2} : new int[] {R.id.password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.getButton(button).performClick();
        // Idles the main looper so the work the button posts, such as toasts and the switch
        // rollback, runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean enabled() {
        // enable_pass is the stored flag of parental control, read as false when it was never
        // written.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_pass", false);
    }

    @Test
    public void settingThePasswordNeedsTwoEqualFields() {
        start();
        SwitchCompat sw = flip(true);
        // Mismatched fields show pass_not_equal and roll the switch back, cancelling also rolls it
        // back, and only equal fields store enable_pass.
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "4321");
        assertEquals(activity.getString(R.string.pass_not_equal), ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
        assertFalse(enabled());
        flip(true);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sw.isChecked());
        assertFalse(enabled());
        flip(true);
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "1234");
        assertTrue(sw.isChecked());
        assertTrue(enabled());
    }

    @Test
    public void parentalControlGuardsVideoAndTurningItOffNeedsThePassword() {
        start();
        shadowOf(activity).getNextStartedActivity();
        SwitchCompat sw = flip(true);
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "1234");

        // With parental control on, the video entry opens a password prompt instead of an
        // activity; a wrong password shows e_pass and starts nothing.
        assertNull(pick(entries(), 1));
        answer(AlertDialog.BUTTON_POSITIVE, "0000");
        assertEquals(activity.getString(R.string.e_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Audio entries still play without a prompt.
        assertNull(pick(entries(), 0));
        Stub.waitFor(() -> statuses.contains("Reproduciendo"));
        assertNull(pick(entries(), 1));
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        assertEquals(base + "video/index.m3u8", shadowOf(activity).getNextStartedActivity().getStringExtra("STREAM"));
        // The radio stops under the video.
        assertEquals(R.drawable.pause_to_play, shownDrawable(R.id.play));
        Stub.waitFor(() -> text(R.id.estado_senal).equals("Detenido"));

        // Turning the switch off needs the stored password: a wrong one or Cancel keeps it checked
        // and the flag set, and the right one clears the flag, so video opens directly again.
        flip(false);
        answer(AlertDialog.BUTTON_POSITIVE, "0000");
        assertTrue(sw.isChecked());
        assertTrue(enabled());
        flip(false);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sw.isChecked());
        flip(false);
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        assertFalse(enabled());
        assertEquals(PlayerActivity.class.getName(), pick(entries(), 1).getComponent().getClassName());
    }
}
