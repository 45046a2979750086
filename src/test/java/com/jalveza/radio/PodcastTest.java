/*
 * Robolectric tests of the podcast list and player against the backend's two podcasts. The list
 * and the player share static state in ListePodcastActivity: the current MediaPlayer, the playing
 * index podPlayID, the rows' buttons and the URL list, which Host resets before each test. open
 * builds the list, taps a row, builds the player from the intent it started and waits for its
 * pause button. The tests drive playback, wrap-around navigation, a race between next and
 * previous, sharing, the Bluetooth panel and the offline panel.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalveza.radio.activity.ListePodcastActivity;
import com.jalveza.radio.activity.ListeRadioActivity;
import com.jalveza.radio.activity.PodcastPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PodcastTest extends Host {
    @Before
    public void colours() throws Exception {
        splashColours();
    }

    private static ListePodcastActivity list() throws Exception {
        return list(ListePodcastActivity.class, R.id.Li_liste_podcast);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ActivityController<PodcastPlayerActivity> open(int row) throws Exception {
        ListePodcastActivity list = list();
        ((ViewGroup) list.findViewById(R.id.Li_liste_podcast)).getChildAt(row).performClick();
        ActivityController<PodcastPlayerActivity> controller = Robolectric.buildActivity(PodcastPlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // The pause button becoming visible is taken as the sign that the player has started the
        // podcast.
        waitFor(() -> controller.get().findViewById(R.id.pause_podcast).getVisibility() == View.VISIBLE);
        return controller;
    }

    private PodcastPlayerActivity player(int row) throws Exception {
        return open(row).get();
    }

    @Test
    public void podcastListStopsTheRadioShowsTheRowsAndATapOpensThePlayer() throws Exception {
        // A radio player and a podcast player marked as playing row 1 are set up before the list
        // opens.
        MediaPlayer radio = new MediaPlayer();
        ListeRadioActivity.mediaListPlayer = radio;
        ListePodcastActivity.mediaListPodcastPlayer = new MediaPlayer();
        ListePodcastActivity.podPlayID = 1;
        ListePodcastActivity list = list();
        // Opening the podcast list releases the radio's player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(radio).getState());
        View row = ((ViewGroup) list.findViewById(R.id.Li_liste_podcast)).getChildAt(0);
        assertEquals("Le journal du matin", text(row, R.id.txt_nom_podcast));
        assertEquals("Les nouvelles du jour", text(row, R.id.txt_desc_podcast));
        ImageView logo = row.findViewById(R.id.imagePodcast);
        waitFor(() -> logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // startPodcast holds the rows' play buttons: row 0 shows play and row 1 pause, since
        // podPlayID was 1 when the list was built.
        assertEquals(R.drawable.play, shadowOf(ListePodcastActivity.startPodcast[0].getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pause, shadowOf(ListePodcastActivity.startPodcast[1].getBackground()).getCreatedFromResId());

        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The row index travels as a string extra, "0" for the first row.
        assertEquals("0", open.getStringExtra(PodcastPlayerActivity.EXTRA_NUMERO_PODCAST));
    }

    @Test
    public void podcastListWithTheBackendDownShowsTheConnectionDialog() throws Exception {
        backend.stop();
        Robolectric.buildActivity(ListePodcastActivity.class).setup();
        assertEquals("Problème de connexion avec le serveur", dialogMessage());
    }

    @Test
    public void podcastWithoutTitleShowsPasDeTitre() throws Exception {
        // Restarts the backend with the second podcast's titre removed from the data.
        start(dataWith(app -> app.getJSONArray("podcasts").getJSONObject(1).remove("titre")));
        ListePodcastActivity list = list();
        assertEquals("Pas de titre", text(((ViewGroup) list.findViewById(R.id.Li_liste_podcast)).getChildAt(1), R.id.txt_nom_podcast));
    }

    @Test
    public void podcastStoppedByTheStationListIsNoLongerThePlayingOne() throws Exception {
        // Playing podcast 1 and then building the station list stops it, so the rebuilt podcast
        // list shows row 1 with the play icon again.
        player(1);
        Robolectric.buildActivity(ListeRadioActivity.class).setup();
        ListePodcastActivity list = list();
        assertEquals(R.drawable.play, shadowOf(ListePodcastActivity.startPodcast[1].getBackground()).getCreatedFromResId());
        ((ViewGroup) list.findViewById(R.id.Li_liste_podcast)).getChildAt(0).performClick();
        assertEquals(PodcastPlayerActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysPausesStopsSetsTheVolumeAndGoesBack() throws Exception {
        PodcastPlayerActivity player = player(0);
        assertEquals("Le journal du matin", text(player.getWindow().getDecorView(), R.id.podcastName));
        MediaPlayer media = ListePodcastActivity.mediaListPodcastPlayer;
        // The player's source is the backend's jingle, which Host registered with the media shadow
        // as 60 s long.
        assertEquals(DataSource.toDataSource(backend.baseUrl + "audio/jingle.wav"), shadowOf(media).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
        player.findViewById(R.id.pause_podcast).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media).getState());
        player.findViewById(R.id.play_podcast).performClick();
        waitFor(() -> player.findViewById(R.id.pause_podcast).getVisibility() == View.VISIBLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ListePodcastActivity.mediaListPodcastPlayer).getState());
        player.findViewById(R.id.stop_podcast).performClick();
        // Stop leaves the player IDLE rather than released, and brings back the play button.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(ListePodcastActivity.mediaListPodcastPlayer).getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_podcast).getVisibility());

        ((SeekBar) player.findViewById(R.id.volumeSeekbarPodcast)).setProgress(2);
        // The seek bar's progress is set as the music stream's volume one to one: 2 gives 2.
        assertEquals(2, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        ((ViewGroup) player.findViewById(R.id.inclinepod)).getChildAt(0).performClick();
        // The first child of the back bar finishes the player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void previousAndNextWrapAround() throws Exception {
        // With two podcasts, next from index 1 wraps to 0 and previous from 0 wraps back to 1.
        PodcastPlayerActivity player = player(1);
        player.findViewById(R.id.next_podcast).performClick();
        assertEquals("Le journal du matin", text(player.getWindow().getDecorView(), R.id.podcastName));
        // The title is asserted at once while podPlayID is polled, giving the player time to
        // switch.
        waitFor(() -> ListePodcastActivity.podPlayID == 0);
        player.findViewById(R.id.prev_podcast).performClick();
        assertEquals("Entretien du soir", text(player.getWindow().getDecorView(), R.id.podcastName));
        waitFor(() -> ListePodcastActivity.podPlayID == 1);
    }

    @Test
    public void previousPressedBeforeTheNextPodcastStartsPlaysThePreviousAndReleasesTheOthers() throws Exception {
        PodcastPlayerActivity player = player(0);
        MediaPlayer first = ListePodcastActivity.mediaListPodcastPlayer;
        List<MediaPlayer> made = new ArrayList<>();
        // A player called in a state that doesn't allow the call fails the test.
        ShadowMediaPlayer.setCreateListener((media, shadow) -> {
            // made keeps every player created from here on: made[0] for next, made[1] for
            // previous.
            made.add(media);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        // AsyncTask work is queued instead of run, so the test decides when each preparation
        // happens and in what order.
        List<Runnable> preparations = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(preparations::add);
        player.findViewById(R.id.next_podcast).performClick();
        // The next podcast is prepared, and not yet started, when previous is pressed.
        preparations.remove(0).run();
        player.findViewById(R.id.prev_podcast).performClick();
        shadowOf(player.getMainLooper()).idle();
        // Runs the preparation queued by previous, then idles so what it posted to the main thread
        // runs.
        preparations.remove(0).run();
        shadowOf(player.getMainLooper()).idle();

        // Only previous's player remains current and started; next's player and the first one are
        // both released.
        assertEquals("Le journal du matin", text(player.getWindow().getDecorView(), R.id.podcastName));
        assertEquals(0, (int) ListePodcastActivity.podPlayID);
        assertSame(made.get(1), ListePodcastActivity.mediaListPodcastPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(made.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void shareGivesThePlayingPodcastTitleAppNameAndStoreLink() throws Exception {
        PodcastPlayerActivity player = player(0);
        String text = shared(player, R.id.partagerPodcast);
        // The share text includes the playing podcast's title, the app's name and the store link
        // from the configuration.
        assertTrue(text, text.contains("Le journal du matin sur Radio Démo"));
        assertTrue(text, text.contains("télécharger l'application sur : " + app().getString("linkAndroid")));

        player.findViewById(R.id.next_podcast).performClick();
        // Sharing after next gives the new title once podPlayID has moved to 1.
        waitFor(() -> ListePodcastActivity.podPlayID == 1);
        assertTrue(shared(player, R.id.partagerPodcast).contains("Entretien du soir sur Radio Démo"));
    }

    @Test
    public void bluetoothPanelOpensWithTheBondedDevicesSearchesAndCloses() throws Exception {
        bluetoothOffWithABondedHeadset();
        ActivityController<PodcastPlayerActivity> controller = open(0);
        PodcastPlayerActivity player = controller.get();
        // The switch opens the panel listing the bonded devices by name.
        player.findViewById(R.id.SwitchBluetoothPodcast).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.BlueToothView).getVisibility());
        assertEquals("Casque", ((ListView) player.findViewById(R.id.listBtView)).getAdapter().getItem(0));

        // Search is pressed twice, yet one ACTION_FOUND broadcast must give one entry, so repeated
        // searches don't double the results.
        player.findViewById(R.id.searchBtDevice).performClick();
        player.findViewById(R.id.searchBtDevice).performClick();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        player.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(player.getMainLooper()).idle();
        ListView founds = player.findViewById(R.id.listNewBtView);
        assertEquals(1, founds.getAdapter().getCount());
        // The found device has no name set and is listed by its address.
        assertEquals("66:77:88:99:AA:BB", founds.getAdapter().getItem(0));
        player.findViewById(R.id.fermerBt).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerPodcast).getVisibility());

        controller.pause().stop().destroy();
        // After pause, stop and destroy no receiver for found devices is left registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void offlinePlayerShowsItsPanelAndRefreshReopensThePodcast() throws Exception {
        // The list is built first so podcastUrlList holds the backend's addresses.
        list();
        offline();
        // Preparing that address throws an IOException, as a failed download would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ListePodcastActivity.podcastUrlList[1]), new IOException("offline"));
        // The intent is built by hand with the podcast's URL, state "0" and index "1".
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PodcastPlayerActivity.class)
                .putExtra(PodcastPlayerActivity.EXTRA_URL_PODCAST, ListePodcastActivity.podcastUrlList[1])
                .putExtra(PodcastPlayerActivity.EXTRA_ETAT_PODCAST, "0").putExtra(PodcastPlayerActivity.EXTRA_NUMERO_PODCAST, "1");
        PodcastPlayerActivity player = Robolectric.buildActivity(PodcastPlayerActivity.class, open).setup().get();
        ViewGroup panel = player.findViewById(R.id.pasConnexion);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The second child of the panel is its refresh control, which restarts the player for the
        // same podcast index.
        panel.getChildAt(1).performClick();
        Intent refresh = shadowOf(player).getNextStartedActivity();
        assertEquals(PodcastPlayerActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("1", refresh.getStringExtra(PodcastPlayerActivity.EXTRA_NUMERO_PODCAST));
    }
}
