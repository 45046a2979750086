/*
 * Robolectric cases for SplashActivity. Offline, it shows a no-connection panel whose refresh
 * control starts the splash again. Online, it stores the app's colours, which a new Session reads
 * back; registers the device token with the backend; and opens the station list. Failed requests
 * end quietly, while a backend error shows its message.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalveza.radio.activity.ListeRadioActivity;
import com.jalveza.radio.activity.SplashActivity;
import com.jalveza.radio.entite.Session;
import com.jalveza.radio.webService.UrlService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SplashTest extends Host {
    @Test
    public void offlineShowsItsPanelOpensNothingAndRefreshRestarts() throws Exception {
        offline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup panel = splash.findViewById(R.id.pasConnexion);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Real time is let pass so that any delayed start would already have happened. Offline,
        // none must.
        Thread.sleep(3500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        panel.getChildAt(1).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlineStoresColoursRegistersTokenAndOpensStations() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // waitFor returns the first non-null intent, which is the station list's.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(ListeRadioActivity.class.getName(), next.getComponent().getClassName());
        waitFor(splash::isFinishing);
        // A new Session on the same context reads back what the splash stored.
        Session session = new Session(splash);
        assertEquals("#20304a", session.getcouleurprincipale());
        assertEquals("#CCe2762d", session.getcouleursecondaire());
        assertEquals("#fafafa", session.getcouleurtext());
        assertEquals("#2e3b55", session.getcouleurlistingprimaire());
        assertEquals("#1f2940", session.getcouleurlistingsecondaire());
        JSONObject token = app().getJSONArray("tokens").getJSONObject(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.getString("token"));
        assertEquals("Android", token.getString("device_type"));
        assertEquals("com.jalveza.radio", token.getString("packagename"));
    }

    @Test
    public void ioErrorsWithoutAMessageEndTheRequestsWithoutADialog() throws Exception {
        // The requests run at once here, so that one that throws in the background throws here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UrlService.BASE_URL = "https://backend/";
        // Each step makes the HTTPS request fail at a different point, writing or reading. Idling
        // the main looper lets any result posted afterwards run before the check that no dialog
        // appeared.
        for (String step : new String[] {FAILS_ON_WRITE, FAILS_ON_READ}) {
            System.setProperty(HTTPS, step);
            Robolectric.buildActivity(SplashActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void backendWithoutTheAppShowsItsMessage() throws Exception {
        // With the uuid changed, the backend finds no app and answers with "Application inconnue",
        // which the splash shows in a dialog.
        start(dataWith(app -> app.put("uuid", "another app")));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("Application inconnue", dialogMessage());
    }
}
