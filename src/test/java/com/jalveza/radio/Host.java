package com.jalveza.radio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalveza.radio.activity.ListePodcastActivity;
import com.jalveza.radio.activity.ListeRadioActivity;
import com.jalveza.radio.entite.Session;
import com.jalveza.radio.webService.UrlService;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.function.Supplier;

import backend.Backend;

/**
 * The host's part for the tests: the backend stand-in on a free port, Picasso's provider, the
 * device's decoder for the backend's audio, and the main looper driven until a screen shows what
 * is awaited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String DATA = "stubs/backend/data.json";
    /** Where the app's https requests (the artwork lookup) go in the tests: to this machine. */
    static final String HTTPS = "test.https";
    /** Set as HTTPS: the requests fail with an I/O error that has no message, on writing or on reading. */
    static final String FAILS_ON_WRITE = "write", FAILS_ON_READ = "read";

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String to = System.getProperty(HTTPS);
                    return to.startsWith("http") ? new URL(to + url.getFile()).openConnection() : failing(url, to);
                }
            });
        } catch (Error setInAnEarlierSandbox) {
            // The factory is the JVM's: the first test class's one serves them all.
        }
    }

    private static HttpURLConnection failing(URL url, String step) {
        return new HttpURLConnection(url) {
            @Override
            public OutputStream getOutputStream() throws IOException {
                if (step.equals(FAILS_ON_WRITE)) {
                    throw new IOException();
                }
                return new ByteArrayOutputStream();
            }

            @Override
            public int getResponseCode() throws IOException {
                throw new IOException();
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    protected Backend backend;
    protected File outbox;

    @Before
    public void startBackend() throws Exception {
        start(new File(DATA));
    }

    protected void start(File data) throws Exception {
        if (backend != null) {
            backend.stop();
        }
        outbox = File.createTempFile("outbox", ".txt");
        outbox.deleteOnExit();
        backend = Backend.start(0, data, outbox);
        UrlService.BASE_URL = backend.baseUrl;
        System.setProperty(HTTPS, backend.baseUrl.substring(0, backend.baseUrl.length() - 1));
        Robolectric.setupContentProvider(PicassoProvider.class);
        for (String path : new String[] {"stream/1", "stream/2", "audio/jingle.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.baseUrl + path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ListeRadioActivity.radioPlayID = -1;
        ListeRadioActivity.mediaListPlayer = null;
        ListePodcastActivity.podPlayID = -1;
        ListePodcastActivity.mediaListPodcastPlayer = null;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected JSONObject app() throws Exception {
        return backend.app(RuntimeEnvironment.getApplication().getString(R.string.uuid));
    }

    /** The colours that the splash stores from the backend before it opens the other screens. */
    protected void splashColours() throws Exception {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.setcouleurprincipale(app().getString("couleurprincipale"));
        session.setcouleursecondaire(app().getString("couleursecondaire"));
        session.setcouleurtext(app().getString("couleurtext"));
        session.setcouleurlistingprimaire(app().getString("couleurlistingprimaire"));
        session.setcouleurlistingsecondaire(app().getString("couleurlistingsecondaire"));
    }

    /** Builds a list screen and waits for the backend's two rows. */
    protected static <T extends Activity> T list(Class<T> screen, int rowsId) throws InterruptedException {
        T list = Robolectric.buildActivity(screen).setup().get();
        ViewGroup rows = list.findViewById(rowsId);
        waitFor(() -> rows.getChildCount() == 2);
        return list;
    }

    /** The device's Bluetooth: switched off, with one bonded headset, "Casque". */
    protected static void bluetoothOffWithABondedHeadset() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bonded).setName("Casque");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
    }

    protected static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** A data file beside the stand-in's images and audio, with the app changed as given. */
    protected static File dataWith(Consumer<JSONObject> change) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8"));
        change.accept(data.getJSONArray("apps").getJSONObject(0));
        Path dir = Files.createTempDirectory("backend");
        dir.toFile().deleteOnExit();
        for (String folder : new String[] {"img", "audio"}) {
            Files.createSymbolicLink(dir.resolve(folder), new File(DATA).getAbsoluteFile().toPath().resolveSibling(folder)).toFile().deleteOnExit();
        }
        File file = Files.write(dir.resolve("data.json"), data.toString().getBytes("UTF-8")).toFile();
        file.deleteOnExit();
        return file;
    }

    /** Changes of the data file that tests write in lambdas. */
    protected interface Consumer<T> {
        void accept(T value) throws Exception;
    }

    /** Runs the main looper until the answer is there (not null, not false), for 10 s at most. */
    protected static <T> T waitFor(Supplier<T> answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = answer.get()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nothing came in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return value;
    }

    /** Presses the player's share button and returns the text that it hands to the chooser. */
    protected static String shared(Activity player, int shareButton) {
        player.findViewById(shareButton).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Presses Ok on the dialog that shows. */
    protected static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog that shows, once one does. */
    protected static String dialogMessage() throws InterruptedException {
        Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
