/*
 * The single test writes the stub's address into the app's preferences before building the
 * activity, polls until the progress bar is gone, then writes three header texts and the drawer's
 * menu tree to standard output. The print method walks the menu depth-first and recurses into each
 * submenu.
 */
package cl.sellania.newradioomega;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs the stub server, launches MainActivity under Robolectric, waits
 * until the station set has loaded and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Runs before the activity is built, so the server addresses are already in the
        // preferences when it starts.
        System.out.println("Radio server (stub): " + Stub.pointAppAtStub());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails with "timed out" after about 15 seconds if the bar never becomes GONE.
        Stub.waitFor(() -> activity.findViewById(R.id.proBar).getVisibility() == View.GONE);
        System.out.println("Title:  " + ((TextView) activity.findViewById(R.id.titulo)).getText());
        System.out.println("Slogan: " + ((TextView) activity.findViewById(R.id.subtitulo)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.estado_senal)).getText());
        System.out.println("Drawer:");
        print(((NavigationView) activity.findViewById(R.id.navigationMenu)).getMenu(), "  ");
    }

    private static void print(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Any item carrying an action view gets a " [switch]" suffix.
            System.out.println(indent + item.getTitle() + (item.getActionView() != null ? " [switch]" : ""));
            if (item.hasSubMenu()) {
                // Each level adds two spaces, so a submenu item under a top-level item prints with
                // four.
                print(item.getSubMenu(), indent + "  ");
            }
        }
    }
}
