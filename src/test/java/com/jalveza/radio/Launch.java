package com.jalveza.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalveza.radio.activity.SplashActivity;
import com.jalveza.radio.webService.UrlService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import backend.Backend;

/**
 * Starts the app in its host, Robolectric, against the backend at UrlService.BASE_URL, and starts
 * the backend stand-in there when none answers: mvn -q test -Dtest=Launch. It does the device's
 * part only: builds SplashActivity, lets its 3-second hand-over run, starts the activity that it
 * asks for and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Backend backend = null;
        try {
            new URL(UrlService.BASE_URL).openConnection().connect();
        } catch (IOException noBackend) {
            File outbox = new File(System.getProperty("java.io.tmpdir"), "outbox.txt");
            backend = Backend.start(URI.create(UrlService.BASE_URL).getPort(), new File(Host.DATA), outbox);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Host.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        TextView name = screen.findViewById(R.id.txt_logo_header);
        ViewGroup rows = screen.findViewById(R.id.Li_liste_radio);
        Host.waitFor(() -> name.getText().length() > 0 && rows.getChildCount() > 0);
        System.out.println("\n" + screen.getClass().getSimpleName() + ": " + name.getText());
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView station = rows.getChildAt(i).findViewById(R.id.txt_nom_radio);
            TextView description = rows.getChildAt(i).findViewById(R.id.txt_desc_radio);
            System.out.println("  " + station.getText() + " - " + description.getText());
        }
        if (backend != null) {
            backend.stop();
        }
    }
}
