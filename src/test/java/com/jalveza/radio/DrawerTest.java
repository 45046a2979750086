/*
 * Robolectric tests of the shell shared by the screens, run on the contact screen. The menu button
 * opens the navigation drawer, whose entries start their screens and whose selected items close
 * it. The configuration fetched from the backend sets the header name, colours, session values and
 * menu icons. A configuration marked not downloadable, an unknown app and no network each show
 * their own dialog or banner.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalveza.radio.activity.ContactActivity;
import com.jalveza.radio.activity.DynamicActivity;
import com.jalveza.radio.activity.ListePodcastActivity;
import com.jalveza.radio.activity.ListeRadioActivity;
import com.jalveza.radio.activity.SplashActivity;
import com.jalveza.radio.entite.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class DrawerTest extends Host {
    @Before
    public void colours() throws Exception {
        splashColours();
    }

    private static ContactActivity screen() {
        return Robolectric.buildActivity(ContactActivity.class).setup().get();
    }

    @Test
    public void menuButtonOpensTheDrawerAndItsEntriesOpenTheirScreens() throws Exception {
        ContactActivity screen = screen();
        // The drawer is the navigation view's parent, so it is reached without an id of its own.
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.navigationView).getParent();
        screen.findViewById(R.id.li_menudrawer).performClick();
        // The drawer slides in by scrolling, so each pass advances its scroll and one 16 ms frame
        // of the looper until it reports itself open.
        waitFor(() -> {
            drawer.computeScroll();
            shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(16));
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // Parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.radioDrawer, R.id.DynamicDrawer, R.id.podcastDrawer, R.id.contactDrawer};
        Class<?>[] screens = {ListeRadioActivity.class, DynamicActivity.class, ListePodcastActivity.class, ContactActivity.class};
        for (int i = 0; i < entries.length; i++) {
            screen.findViewById(entries[i]).performClick();
            // Started intents are taken off one by one, so each click is checked against the
            // intent it started.
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        NavigationView navigation = screen.findViewById(R.id.navigationView);
        // An item with id 1 is added and run through the menu, so the navigation view's selection
        // handling runs and the loop below waits for the drawer to close.
        navigation.getMenu().add(0, 1, 0, "Radios");
        navigation.getMenu().performIdentifierAction(1, 0);
        waitFor(() -> {
            drawer.computeScroll();
            shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(16));
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void configurationIsFetchedAndApplied() throws Exception {
        ContactActivity screen = screen();
        TextView name = screen.findViewById(R.id.txt_logo_header);
        waitFor(() -> name.getText().toString().equals("Radio Démo"));
        Session session = new Session(screen);
        assertEquals("contact@radio-demo.test", session.getemail());
        assertEquals(app().getString("linkAndroid"), session.getlinkAndroid());
        assertEquals(Color.parseColor("#20304a"), ((ColorDrawable) screen.findViewById(R.id.linearBase1).getBackground()).getColor());
        assertEquals(Color.parseColor("#fafafa"), name.getCurrentTextColor());
        // Icon addresses are the backend address, the icon folder and the file name, so they
        // follow the port the backend got.
        assertEquals(backend.baseUrl + "img/icones/podcast.png", session.getlieniconePodcast());
        for (int icon : new int[] {R.id.img_menu_radio, R.id.img_menu_page, R.id.img_menu_podcast, R.id.img_menu_contact}) {
            ImageView image = screen.findViewById(icon);
            // The menu icons load in the background; the drawable's class changes once the image
            // library has set the downloaded image.
            waitFor(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        }
    }

    @Test
    public void configurationNotDownloadableShowsItsDialogAndOkReturnsToTheSplash() throws Exception {
        // Restarts the backend with data where the app's isDonwloadable is false.
        start(dataWith(app -> app.put("isDonwloadable", false)));
        ContactActivity screen = screen();
        assertEquals("Quelques paramètres ne sont pas bien configurés", dialogMessage());
        pressOk();
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // The app's uuid no longer matches the client's, so the backend finds no app and its error
        // text is shown.
        start(dataWith(app -> app.put("uuid", "another app")));
        screen();
        assertEquals("Application inconnue", dialogMessage());
    }

    @Test
    public void offlineBannerRefreshReloadsTheScreenShowing() throws Exception {
        // The network is taken away before the screen is built, so it finds none when it starts.
        offline();
        ContactActivity screen = screen();
        ViewGroup banner = screen.findViewById(R.id.pasConnexion);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getChildAt(1).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
