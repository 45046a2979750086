/*
 * Robolectric cases for the station list (ListeRadioActivity) and the player
 * (RadioPlayerActivity), run against the backend that the base class starts and the data it loads.
 * A station is opened the way a user would: a row is tapped, the intent the list started is taken
 * and the player is built from it. The cases then check the static fields that ListeRadioActivity
 * keeps across activities: mediaListPlayer, radioPlayID, start and radioUrlList. What a stream
 * should show is read back with backend.current, which picks a radio's entry by the wall clock, so
 * cases that compare titles keep one entry per radio with oneEntryEach. Several cases swap the
 * AsyncTask executor for a list, to hold background work back or to count it.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalveza.radio.activity.ListePodcastActivity;
import com.jalveza.radio.activity.ListeRadioActivity;
import com.jalveza.radio.activity.RadioPlayerActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RadioTest extends Host {
    @Before
    public void colours() throws Exception {
        splashColours();
    }

    /**
     * Callers read the rows of R.id.Li_liste_radio straight after this returns, so they rely on
     * the base class's list helper to have them built by then.
     */
    private static ListeRadioActivity list() throws Exception {
        return list(ListeRadioActivity.class, R.id.Li_liste_radio);
    }

    /**
     * The controller is returned rather than the activity so that a case can drive the player's
     * lifecycle, as the refresh-counting case does with pause, stop and destroy.
     */
    private ActivityController<RadioPlayerActivity> open(int row) throws Exception {
        ListeRadioActivity list = list();
        ((ViewGroup) list.findViewById(R.id.Li_liste_radio)).getChildAt(row).findViewById(R.id.linear_row_radio_1).performClick();
        // Robolectric records the started intent without launching anything, so the player is
        // built by hand from that same intent, with the extras the list put in it.
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<RadioPlayerActivity> controller = Robolectric.buildActivity(RadioPlayerActivity.class, open).setup();
        RadioPlayerActivity player = controller.get();
        // Both waits are needed before callers assert: a visible pause button shows that playback
        // has started, and a non-empty artist shows that the first now-playing text has arrived.
        waitFor(() -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        waitFor(() -> ((TextView) player.findViewById(R.id.nom_artiste)).getText().length() > 0);
        return controller;
    }

    private RadioPlayerActivity player(int row) throws Exception {
        return open(row).get();
    }

    /**
     * backend.current picks the entry whose index is the wall-clock time divided by ENTRY_MILLIS
     * (60000), modulo the count of titles. For example, with 3 titles at minute 7 since the epoch,
     * 7 % 3 gives entry 1. Without oneEntryEach, the expected value can move on between reading it
     * and asserting it.
     */
    private JSONObject entry(int radio) throws Exception {
        return backend.current(app().getJSONArray("radios").getJSONObject(radio));
    }

    /**
     * Entries have the form "Artist - Title". The cases split the string on " - ", so element 0 is
     * compared with the artist view and element 1 with the title view.
     */
    private String current(int radio) throws Exception {
        return entry(radio).getString("streamTitle");
    }

    /** Keeps each radio's first entry alone, so that what its stream carries stays the same during a case. */
    private static JSONObject oneEntryEach(JSONObject app) throws Exception {
        // The app's data is changed in place and returned, so this can be passed straight to
        // dataWith. A radio without a "titles" array makes getJSONArray throw, and an empty array
        // makes get(0) throw, so every radio needs at least one entry.
        JSONArray radios = app.getJSONArray("radios");
        for (int i = 0; i < radios.length(); i++) {
            radios.getJSONObject(i).put("titles", new JSONArray().put(radios.getJSONObject(i).getJSONArray("titles").get(0)));
        }
        return app;
    }

    /** The colour in the middle of what the view shows, or of an image of the stand-in's. */
    private static int colourOf(ImageView view) {
        // The cast throws for any drawable that is not a BitmapDrawable. The artwork case
        // therefore checks instanceof before calling this. Sampling the centre pixel, for example
        // (50, 50) of a 100 by 100 image, reads the middle of the picture rather than its edges.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int colourOf(String image) throws IOException {
        // The path is relative to the working directory. The file is decoded the same way the
        // view's bitmap is, so that the two centre pixels can be compared. The cases that use this
        // run in GraphicsMode NATIVE, where decoded bitmaps hold real pixels.
        byte[] png = Files.readAllBytes(Paths.get("stubs/backend/img", image));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawableOf(View view) {
        // Robolectric's shadow records the resource id that a drawable was inflated from, so the
        // play or pause icon of a row can be told apart without comparing images.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void stationListShowsTheRowsAndATapOpensThePlayer() throws Exception {
        // A player is placed in the podcast list's static field first, so the case can show that
        // opening the station list clears that field and releases the player. END is the state
        // MediaPlayer.release() leaves.
        MediaPlayer podcast = new MediaPlayer();
        ListePodcastActivity.mediaListPodcastPlayer = podcast;
        ListeRadioActivity list = list();
        assertNull(ListePodcastActivity.mediaListPodcastPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(podcast).getState());
        View row = ((ViewGroup) list.findViewById(R.id.Li_liste_radio)).getChildAt(1);
        assertEquals("Jazz Club", ((TextView) row.findViewById(R.id.txt_nom_radio)).getText().toString());
        assertEquals("Du jazz jour et nuit", ((TextView) row.findViewById(R.id.txt_desc_radio)).getText().toString());
        ImageView logo = row.findViewById(R.id.imageRadio);
        // Picasso puts its own drawable on the ImageView once the logo has loaded. It is matched
        // by class name, which needs no import of that class.
        waitFor(() -> logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The token that the list sends is appended to the app's "tokens" array by the backend's
        // ADD_TOKEN service, so the first element shows that the list registered the device's
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), app().getJSONArray("tokens").getJSONObject(0).getString("token"));

        row.findViewById(R.id.linear_row_radio_1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RadioPlayerActivity.class.getName(), open.getComponent().getClassName());
        // EXTRA_NUMERO carries the row index as a string, while the stream URL is built by the
        // backend from the radio's id. In this data, row 1 has id 2, so the two values differ.
        assertEquals("1", open.getStringExtra(RadioPlayerActivity.EXTRA_NUMERO));
        assertEquals(backend.baseUrl + "stream/2", open.getStringExtra(RadioPlayerActivity.EXTRA_URL));
    }

    @Test
    public void listMadeAgainKeepsThePlayingStationAndShowsPauseAndItsNowPlaying() throws Exception {
        // oneEntryEach keeps the now-playing text fixed, so the value read from the backend later
        // in the case matches what the list shows.
        start(dataWith(RadioTest::oneEntryEach));
        player(1);
        MediaPlayer media = ListeRadioActivity.mediaListPlayer;
        // Building the list again must not replace or stop the running player, hence the same
        // instance in the STARTED state. Row 1's button shows pause and row 0's shows play.
        ListeRadioActivity list = list();
        assertSame(media, ListeRadioActivity.mediaListPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
        assertEquals(R.drawable.play, drawableOf(ListeRadioActivity.start[0]));
        assertEquals(R.drawable.pause, drawableOf(ListeRadioActivity.start[1]));
        // The list shows the stream title with the spaces around the dash removed, so "Artist -
        // Title" is expected as "Artist-Title".
        String playing = current(1).replace(" - ", "-");
        waitFor(() -> text(list, R.id.title).equals(playing));
    }

    @Test
    public void stationStoppedByThePodcastListPlaysAgainWhenOpened() throws Exception {
        player(0);
        // Building the podcast list stops the station, which is why the second player(0) checks
        // that playback starts again rather than staying stopped.
        Robolectric.buildActivity(ListePodcastActivity.class).setup();
        player(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ListeRadioActivity.mediaListPlayer).getState());
    }

    @Test
    public void stationWithoutNameShowsPasDeNom() throws Exception {
        // The backend copies only the keys that a radio has, so removing "nom" leaves the field
        // out of the reply altogether rather than sending an empty name.
        start(dataWith(app -> app.getJSONArray("radios").getJSONObject(0).remove("nom")));
        View row = ((ViewGroup) list().findViewById(R.id.Li_liste_radio)).getChildAt(0);
        assertEquals("Pas de nom", ((TextView) row.findViewById(R.id.txt_nom_radio)).getText().toString());
    }

    @Test
    public void listWithAnEntryWithoutLogoBuildsNoRowsAndResumes() throws Exception {
        // The appended radio has an id, a name and audio but no logo. The case shows that one such
        // entry leaves the whole list empty, not just its own row.
        start(dataWith(app -> app.getJSONArray("radios").put(new JSONObject().put("id", "3").put("nom", "Sans logo").put("audio", "jingle.wav"))));
        ActivityController<ListeRadioActivity> list = Robolectric.buildActivity(ListeRadioActivity.class).setup();
        // A gone btnload marks the end of loading, so the pause and resume that follow run on a
        // list that has finished building.
        waitFor(() -> list.get().findViewById(R.id.btnload).getVisibility() == View.GONE);
        list.pause().resume();
        assertEquals(0, ((ViewGroup) list.get().findViewById(R.id.Li_liste_radio)).getChildCount());
    }

    @Test
    public void stationListServerErrorShowsItsMessage() throws Exception {
        // With the uuid changed, the backend finds no app for the uuid the app sends and answers
        // with callResult 404 and the message "Application inconnue". Every dialog shown must
        // carry that message, and no row is built.
        start(dataWith(app -> app.put("uuid", "another app")));
        ListeRadioActivity list = Robolectric.buildActivity(ListeRadioActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals("Application inconnue", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.Li_liste_radio)).getChildCount());
    }

    @Test
    public void playerPlaysPausesStopsAndSetsTheVolume() throws Exception {
        RadioPlayerActivity player = player(0);
        MediaPlayer media = ListeRadioActivity.mediaListPlayer;
        // Row 0 is the radio with id 1, so its data source is the backend's stream/1 URL.
        assertEquals(DataSource.toDataSource(backend.baseUrl + "stream/1"), shadowOf(media).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
        assertEquals("Radio Soleil", text(player, R.id.radioName));

        player.findViewById(R.id.pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media).getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        player.findViewById(R.id.play).performClick();
        // Resuming happens in the background, so the case waits for the pause button. It then
        // reads mediaListPlayer afresh rather than reusing the media variable.
        waitFor(() -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ListeRadioActivity.mediaListPlayer).getState());
        player.findViewById(R.id.stop).performClick();
        // IDLE is the state MediaPlayer.reset() leaves. A radioPlayID of -1 shows that no row
        // counts as playing any more.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(ListeRadioActivity.mediaListPlayer).getState());
        assertEquals(-1, (int) ListeRadioActivity.radioPlayID);

        ((SeekBar) player.findViewById(R.id.volumeSeekbar)).setProgress(3);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Seekbar progress maps one to one onto the music stream's volume index, so progress 3
        // gives volume 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((ViewGroup) player.findViewById(R.id.incline)).getChildAt(0).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void previousAndNextWrapAroundReadTheNewStreamAndReleaseTheOldPlayer() throws Exception {
        start(dataWith(RadioTest::oneEntryEach));
        RadioPlayerActivity player = player(0);
        MediaPlayer first = ListeRadioActivity.mediaListPlayer;
        // In this data, previous from row 0 lands on row 1, "Jazz Club", and next from there
        // returns to row 0. The ends of the list therefore wrap around rather than stopping.
        player.findViewById(R.id.prev).performClick();
        assertEquals("Jazz Club", text(player, R.id.radioName));
        String[] playing = current(1).split(" - ");
        waitFor(() -> text(player, R.id.title_sound).equals(playing[1]));
        assertEquals(playing[0], text(player, R.id.nom_artiste));
        // The new station's player starts in the background. Its source must be stream/2, and the
        // first player must be released (END), not merely stopped.
        waitFor(() -> shadowOf(ListeRadioActivity.mediaListPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(backend.baseUrl + "stream/2"), shadowOf(ListeRadioActivity.mediaListPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        player.findViewById(R.id.next).performClick();
        assertEquals("Radio Soleil", text(player, R.id.radioName));
        // radioPlayID holds the row index of the station now playing, so 0 means that the wrap
        // back to the first radio took effect.
        waitFor(() -> ListeRadioActivity.radioPlayID == 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nowPlayingShowsTheStreamTitleEvery30SecondsAndTheArtwork() throws Exception {
        start(dataWith(RadioTest::oneEntryEach));
        RadioPlayerActivity player = player(0);
        String[] playing = current(0).split(" - ");
        assertEquals(playing[1], text(player, R.id.title_sound));
        assertEquals(playing[0], text(player, R.id.nom_artiste));
        int artwork = colourOf("artworks/" + entry(0).getString("artwork"));
        ImageView image = player.findViewById(R.id.image_artiste_radio);
        // The artwork arrives after the text, by way of the backend's search service, so the case
        // waits for a bitmap whose centre pixel matches the entry's artwork file.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && colourOf(image) == artwork);

        ((TextView) player.findViewById(R.id.title_sound)).setText("");
        shadowOf(player.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> text(player, R.id.title_sound).length() > 0);
    }

    @Test
    public void stopPressedWhileTheNextStationLoadsKeepsItSilent() throws Exception {
        RadioPlayerActivity player = player(0);
        List<Runnable> tasks = new ArrayList<>();
        // From here on, AsyncTasks are queued instead of run, so the next station's loading is
        // held back until after stop has been pressed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        player.findViewById(R.id.next).performClick();
        player.findViewById(R.id.stop).performClick();
        // The held tasks run only now, and idling the looper delivers their results. The station
        // must still end up stopped, with play shown and radioPlayID at -1.
        tasks.forEach(Runnable::run);
        shadowOf(player.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(ListeRadioActivity.mediaListPlayer).getState());
        assertEquals(-1, (int) ListeRadioActivity.radioPlayID);
    }

    @Test
    public void previousAndNextLeaveOneNowPlayingRefreshAndClosingLeavesNone() throws Exception {
        ActivityController<RadioPlayerActivity> controller = open(0);
        controller.get().findViewById(R.id.prev).performClick();
        controller.get().findViewById(R.id.next).performClick();
        List<Runnable> refreshes = new ArrayList<>();
        // The executor is swapped only after the two clicks, so their own loading runs normally
        // and only the work started during the next 30 seconds is counted. One task means that
        // switching station replaced the scheduled refresh rather than adding a second one.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, refreshes.size());
        // After destroy, a further 30 seconds must start no refresh, so closing the player cancels
        // what was scheduled.
        controller.pause().stop().destroy();
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, refreshes.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void streamWithoutATitleShowsUntitleUnknownArtistAndKeepsTheLogo() throws Exception {
        // Without titles, backend.current gives an empty object and the stream carries
        // StreamTitle=''. The app then falls back to "Untitle" and "Unknown artist".
        start(dataWith(app -> app.getJSONArray("radios").getJSONObject(0).remove("titles")));
        RadioPlayerActivity player = player(0);
        assertEquals("Untitle", text(player, R.id.title_sound));
        assertEquals("Unknown artist", text(player, R.id.nom_artiste));
        // Even without a title, the share text still names the app on its own line.
        assertTrue(shared(player, R.id.partager).contains("\nsur Radio Démo"));
        int logo = colourOf("radios/" + app().getJSONArray("radios").getJSONObject(0).getString("logo"));
        ImageView image = player.findViewById(R.id.image_artiste_radio);
        waitFor(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // After Picasso has set the logo, a further second of wall-clock time passes, so that any
        // artwork loaded late would have replaced it. Only then is the logo's centre colour
        // compared.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(logo, colourOf(image));
    }

    @Test
    public void shareGivesTitleArtistAppNameAndStoreLink() throws Exception {
        start(dataWith(RadioTest::oneEntryEach));
        RadioPlayerActivity player = player(0);
        String[] playing = current(0).split(" - ");
        String text = shared(player, R.id.partager);
        // The shared text reads "<title> de <artist> sur Radio Démo", followed by a download line
        // that carries the app's linkAndroid.
        assertTrue(text, text.contains(playing[1] + " de " + playing[0] + " sur Radio Démo"));
        assertTrue(text, text.contains("télécharger l'application sur : " + app().getString("linkAndroid")));
    }

    @Test
    public void shareWithoutStoreLinkLeavesTheDownloadLineOut() throws Exception {
        // Without linkAndroid in the app's data, the whole download line is left out, not just the
        // link.
        start(dataWith(app -> oneEntryEach(app).remove("linkAndroid")));
        String text = shared(player(0), R.id.partager);
        String[] playing = current(0).split(" - ");
        assertTrue(text, text.contains(playing[1] + " de " + playing[0] + " sur Radio Démo"));
        assertFalse(text, text.contains("télécharger"));
    }

    @Test
    public void bluetoothPanelListsBondsSearchesBondsAndCloses() throws Exception {
        bluetoothOffWithABondedHeadset();
        RadioPlayerActivity player = player(0);
        Switch bluetooth = player.findViewById(R.id.SwitchBluetoothRadio);
        // The base class sets the adapter off with one bonded device, so the switch starts
        // unchecked.
        assertFalse(bluetooth.isChecked());

        bluetooth.performClick();
        // Turning the switch on asks for discoverability and for enabling Bluetooth through two
        // activities for result, and swaps the player view for the Bluetooth panel, which lists
        // the bonded "Casque".
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(player).getNextStartedActivityForResult().intent.getAction());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(player).getNextStartedActivityForResult().intent.getAction());
        assertEquals(View.VISIBLE, player.findViewById(R.id.BlueToothView).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.playerRadio).getVisibility());
        ListView bonds = player.findViewById(R.id.listBtView);
        assertEquals("Casque", bonds.getAdapter().getItem(0));

        player.findViewById(R.id.searchBtDevice).performClick();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Enceinte");
        // A found device reaches the activity as an ACTION_FOUND broadcast. Idling the main looper
        // delivers it before the new-devices list is read.
        player.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(player.getMainLooper()).idle();
        ListView founds = player.findViewById(R.id.listNewBtView);
        assertEquals("Enceinte", founds.getAdapter().getItem(0));
        // Tapping a found device shows the "Connecting ..." toast. The close button then brings
        // the player view back.
        shadowOf(founds).performItemClick(0);
        assertEquals("Connecting ...", ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.fermerBt).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.BlueToothView).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerRadio).getVisibility());
    }

    @Test
    public void offlinePlayerShowsItsPanelAndRefreshReopensTheStation() throws Exception {
        // The list is built before going offline, so radioUrlList has been filled and the player
        // intent can be put together by hand with EXTRA_ETAT "0".
        ListeRadioActivity list = list();
        offline();
        Intent open = new Intent(list, RadioPlayerActivity.class).putExtra(RadioPlayerActivity.EXTRA_URL, ListeRadioActivity.radioUrlList[1])
                .putExtra(RadioPlayerActivity.EXTRA_ETAT, "0").putExtra(RadioPlayerActivity.EXTRA_NUMERO, "1");
        RadioPlayerActivity player = Robolectric.buildActivity(RadioPlayerActivity.class, open).setup().get();
        ViewGroup panel = player.findViewById(R.id.pasConnexion);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's second child is the refresh control. It starts the player again with the
        // same EXTRA_NUMERO.
        panel.getChildAt(1).performClick();
        Intent refresh = shadowOf(player).getNextStartedActivity();
        assertEquals(RadioPlayerActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("1", refresh.getStringExtra(RadioPlayerActivity.EXTRA_NUMERO));
    }
}
