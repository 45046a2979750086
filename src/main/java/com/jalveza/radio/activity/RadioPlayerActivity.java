/*
 * Plays one internet radio station out of a list held in static arrays of ListeRadioActivity, and
 * lets the user step to the previous or next station, play, pause and stop, set the music volume,
 * share the current song and pair Bluetooth devices. onCreate reads the station number from the
 * intent and themes the views with Session colours. Only when DetectConnection reports a
 * connection does it start playback, wire the controls, Bluetooth and volume, and start a title
 * refresh every 30 s. Playback runs through Player tasks, which prepare a fresh MediaPlayer off
 * the main thread and hand it to the shared static player; the playRequests counter decides which
 * task wins. GetDataMP3 reads the stream's title and artist, then asks the iTunes search service
 * for artwork.
 */
package com.jalveza.radio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalveza.radio.R;
import com.jalveza.radio.entite.DetectConnection;
import com.jalveza.radio.entite.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the state lives in static members of ListeRadioActivity: the station URL, name and logo
 * arrays indexed by NumeroRadio, the shared mediaListPlayer, and radioPlayID, the index of the
 * station that player is for or -1 when none. Every station index used here must lie within
 * radioUrlList's bounds.
 */
public class RadioPlayerActivity extends AppCompatActivity {
    /**
     * Intent extra keys. All three values are read as strings, the number included, so a caller
     * must put it with String.valueOf, as Refresh_playRad_Click does.
     */
    public static final String EXTRA_URL = "urlRadio";
    public static final String EXTRA_ETAT = "etatRadio";
    public static final String EXTRA_NUMERO = "numeroRadio";
    /**
     * Index of the shown station. It is static, so it outlives this instance, and prev and next
     * wrap it around the station arrays.
     */
    public static Integer NumeroRadio;
    /**
     * UrlRadio is first taken from the intent, then replaced in PlayOnLoad by the list entry for
     * NumeroRadio. titleV keeps the last title shown by GetDataMP3.
     */
    String UrlRadio = "", titleV;  @SuppressLint("SetTextI18n")
    TextView radioName, nom_artiste, title;
    ImageView prev, next, play, stop, pause, image_artiste_radio, volmin, volmax;
    /**
     * playerRadio and the Bluetooth panel take turns being visible. bg_radioImg gets the station
     * logo as its background.
     */
    LinearLayout playerRadio, bg_radioImg;
    // Picasso holds a Target only weakly: this keeps the background's latest one until loaded.
    Target bgTarget;
    /**
     * Value from the intent. "1" means the station is already playing, which SetRadio shows with
     * the pause button.
     */
    String  EtatRadio = "";
    /**
     * Source of the colour strings parsed below, and of the app name and store link used when
     * sharing.
     */
    Session session;
    /**
     * Looked up only when the Bluetooth switch is turned on, together with playerRadio; FermerBt
     * and OuvrirBt rely on both being set by then.
     */
    LinearLayout BlueToothView;
    /**
     * Each device found during discovery is appended to foundDevices and, by name, to listNewBt
     * in the same step, so a list position maps to the same device in both.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only discovery results are handled here; the filter registered in startSearching
            // admits only ACTION_FOUND anyway.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice bluetoothDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                foundDevices.add(bluetoothDevice);
                // A device found before its name is known is listed by its address.
                listNewBt.add(bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress());
                // The adapter is rebuilt on every find so the list shows the grown name list. The
                // click listener is reattached each time too, and it reads foundDevices at the
                // same position.
                listNewBtView.setAdapter(null);
                listNewBtView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listNewBt));
                listNewBtView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        BluetoothDevice device;
                        try {
                            // A position in listNewBt equals the index in foundDevices. An
                            // out-of-range position or a reflection failure in createBond is
                            // caught and only printed.
                            device = foundDevices.get(position);
                            createBond(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
    /**
     * Default adapter. It is null on hardware without Bluetooth, in which case SetBluetooth hides
     * the switch and its icon.
     */
    private BluetoothAdapter BA;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Lets onDestroy unregister myReceiver only when startSearching actually registered it.
     */
    boolean receiverRegistered = false;
    Switch SwitchBluetoothRadio;
    Button searchBtDevice,partager;
    TextView fermerBt, btName;
    ImageView imgBt;
    ListView listBtView, listNewBtView;
    /**
     * Devices kept in the same order as the names in listOldBt and listNewBt, the lists shown in
     * listBtView and listNewBtView.
     */
    final ArrayList<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();
    final ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Raw lists of display names. listNewBt is never cleared, so it grows with each scan, and a
     * device found again is listed again.
     */
    ArrayList listOldBt = new ArrayList();
    ArrayList listNewBt = new ArrayList();
    /**
     * Main-thread handler that carries the 30 s title refresh chain started by HandlerTitle.
     */
    final Handler handler = new Handler();
    // Each Player, stop and pause is a new request; a Player plays only if it is still the latest.
    int playRequests = 0;

    /**
     * Order matters here. Initialise must run first because it reads NumeroRadio and binds the
     * views that PlayOnLoad, SetRadio and SetBluetooth use. Without a connection only the
     * no-connection panel is shown, and no playback control gets a listener.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Changer  bouton volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_radio_player);
        //Gestion des données
        session = new Session(getApplicationContext());
        //couleurs
        LinearLayout incline = findViewById(R.id.incline);
        LinearLayout linear_radio_player = findViewById(R.id.linear_radio_player);
        // Session colour strings go through Color.parseColor, which throws
        // IllegalArgumentException on text it cannot parse, so each one must be a colour such as
        // #RRGGBB.
        linear_radio_player.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        LinearLayout lt =  findViewById(R.id.linearRadioPlayerTransp);
        lt.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
        // Both overlay panels are drawn at 85% opacity over the station background.
        lt.setAlpha(0.85f);
        LinearLayout lt2 =  findViewById(R.id.linearRadioPlayerTransp2);
        lt2.setAlpha(0.85f);
        lt2.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
        // setBackgroundTintList is an API 21 call, hence the LOLLIPOP requirement on onCreate.
        incline.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleurprincipale())));
        partager = (Button) findViewById(R.id.partager);
        partager.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        Initialise();
        //Vérification de la connexion
        DetectConnection cd = new DetectConnection(getApplicationContext());
        //Process
        if (!cd.isConnectingToInternet()) {
            LinearLayout pasConnexion = findViewById(R.id.pasConnexion);
            pasConnexion.setVisibility(View.VISIBLE);
        } else {
            LinearLayout pasConnexion = findViewById(R.id.pasConnexion);
            pasConnexion.setVisibility(View.GONE);
            // PlayOnLoad sets UrlRadio from the station list, so the GetDataMP3 started below
            // queries the list entry, not the intent's URL.
            PlayOnLoad();
            initControls();
            SetRadio();
            SetBluetooth();
            // HandlerTitle's first refresh comes 30 s later; the GetDataMP3 below fills in the
            // title and artwork at once.
            HandlerTitle();
            new GetDataMP3().execute(UrlRadio);
        }
    }

    /**
     * Binds the text and image views, reads the three intent extras and wires the Bluetooth
     * panel's close and search buttons.
     */
    private void Initialise() {
        Intent intent = getIntent();
        title = (TextView) findViewById(R.id.title_sound);
        title.setTextColor(Color.parseColor(session.getcouleurtext()));
        nom_artiste = (TextView) findViewById(R.id.nom_artiste);
        nom_artiste.setTextColor(Color.parseColor(session.getcouleurtext()));
        radioName = (TextView) findViewById(R.id.radioName);
        radioName.setTextColor(Color.parseColor(session.getcouleurtext()));
        image_artiste_radio = (ImageView) findViewById(R.id.image_artiste_radio);
        image_artiste_radio.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
        UrlRadio = intent.getStringExtra(EXTRA_URL);
        EtatRadio = intent.getStringExtra(EXTRA_ETAT);
        // The number must arrive as a decimal string. A missing extra gives Integer.valueOf a
        // null, which throws NumberFormatException.
        NumeroRadio = Integer.valueOf(intent.getStringExtra(EXTRA_NUMERO));
        bg_radioImg = (LinearLayout) findViewById(R.id.bg_radioImg);
        listBtView = (ListView) findViewById(R.id.listBtView);
        listNewBtView = (ListView) findViewById(R.id.listNewBtView);
        btName = (TextView) findViewById(R.id.btName);
        fermerBt = (TextView) findViewById(R.id.fermerBt);
        searchBtDevice = (Button) findViewById(R.id.searchBtDevice);
        fermerBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                FermerBt();
            }
        });
        // Search refreshes the bonded list first, then starts discovery, whose results arrive in
        // myReceiver.
        searchBtDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                btListe();
                startSearching();
            }
        });
    }

    /**
     * Shows the local Bluetooth name and state, and lets the switch turn the adapter off or ask
     * the system to turn it on and make it visible.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void SetBluetooth() {
        SwitchBluetoothRadio = (Switch) findViewById(R.id.SwitchBluetoothRadio);
        SwitchBluetoothRadio.setTextColor(Color.parseColor(session.getcouleurtext()));
        imgBt = (ImageView) findViewById(R.id.imgBt);
        imgBt.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        BA = BluetoothAdapter.getDefaultAdapter();
        if (BA == null) {
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            SwitchBluetoothRadio.setVisibility(View.INVISIBLE);
            imgBt.setVisibility(View.INVISIBLE);
        } else {

            // The local adapter's name, or its address when no name is known.
            btName.setText(getLocalBtName());
            // The switch is set before its listener is attached, so this initial state does not
            // fire onCheckedChanged.
            if (BA.isEnabled()) {
                SwitchBluetoothRadio.setChecked(true);
            } else {
                SwitchBluetoothRadio.setChecked(false);
            }

            SwitchBluetoothRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked) {
                        // Turning the switch off disables the adapter directly, without asking the
                        // user.
                        BA.disable();
                        Toast.makeText(RadioPlayerActivity.this, "Bluetooth off", Toast.LENGTH_SHORT).show();
                    } else {
                        // Turning it on starts two system requests, one to enable Bluetooth and
                        // one to make the device discoverable, both with request code 0. The
                        // toasts appear at once, before the user answers either request.
                        Intent onBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(onBtIntent, 0);
                        Toast.makeText(RadioPlayerActivity.this, "Bluetooth on", Toast.LENGTH_SHORT).show();
                        Intent getVisible = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        startActivityForResult(getVisible, 0);
                        Toast.makeText(RadioPlayerActivity.this, "Bluetooth visible", Toast.LENGTH_SHORT).show();

                        BlueToothView = (LinearLayout) findViewById(R.id.BlueToothView);
                        playerRadio = (LinearLayout) findViewById(R.id.playerRadio);
                        // The Bluetooth panel replaces the player and lists the bonded devices
                        // right away.
                        OuvrirBt();
                        btListe();
                    }
                }
            });
        }
    }

    /**
     * Returns to the player panel; the inverse of OuvrirBt.
     */
    private void FermerBt() {

        BlueToothView.setVisibility(View.GONE);
        playerRadio.setVisibility(View.VISIBLE);

    }

    private void OuvrirBt() {
        BlueToothView.setVisibility(View.VISIBLE);
        playerRadio.setVisibility(View.GONE);
    }

    /**
     * Shows the current station's logo as the background and the artwork. It starts playback
     * unless the shared player is already on this station.
     */
    private void PlayOnLoad() {
        UrlRadio = ListeRadioActivity.radioUrlList[NumeroRadio];
        // The background goes through a Target because it is a LinearLayout, not an ImageView.
        // Since onPrepareLoad and onBitmapFailed do nothing, neither the placeholder nor a failure
        // changes it.
        Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).into(bgTarget = new Target() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                //do something with the bitmap

                bg_radioImg.setBackground(new BitmapDrawable(bitmap));

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }});
        // The same logo fills the artwork image, cropped to its size; GetDataMP3 may later replace
        // it with song artwork.
        Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);
        // A different station starts a Player. radioPlayID is set at once, so opening this screen
        // again before preparation ends does not start a second Player; Player resets it to -1 if
        // the stream fails.
        if (ListeRadioActivity.radioPlayID != NumeroRadio) {
            new Player().execute(UrlRadio, String.valueOf(NumeroRadio));
            ListeRadioActivity.radioPlayID = NumeroRadio;
        } else {
            // The same station is already playing: only the buttons change, and the running player
            // is left alone.
            play = (ImageView) findViewById(R.id.play);
            pause = (ImageView) findViewById(R.id.pause);
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs BA to be non-null. It is called from the switch and from the search button.
     */
    private void btListe() {

        // Bonded devices are listed anew in listOldBt and bondedDevices together, so a list
        // position selects the matching device.
        pairedDevices = BA.getBondedDevices();
        listOldBt.clear();
        bondedDevices.clear();
        for (BluetoothDevice bt : pairedDevices) {

            listOldBt.add(bt.getName());
            bondedDevices.add(bt);

        }
        // Each call replaces the adapter and the click listener, so repeated calls leave exactly
        // one of each.
        final ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listOldBt);
        listBtView.setAdapter(null);
        listBtView.setAdapter(adapter);
        listBtView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device;
                try {
                    // Tapping a bonded device calls createBond again. Failures, including an
                    // out-of-range position, are only printed.
                    device = bondedDevices.get(position);
                    createBond(device);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each tap starts a new discovery, and its results are appended to the lists kept from earlier
     * scans.
     */
    private void startSearching() {
        Toast.makeText(this, "Starts scanning...", Toast.LENGTH_SHORT).show();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so that no ACTION_FOUND broadcast
        // arrives unheard, and only once, until onDestroy.
        if (!receiverRegistered) {
            registerReceiver(myReceiver, filter);
            receiverRegistered = true;
        }

        BA.startDiscovery();
    }

    /**
     * Calls BluetoothDevice.createBond through reflection and returns its result, true when
     * bonding has started. Reflection errors propagate to the list click handlers, which print
     * them.
     */
    public boolean createBond(BluetoothDevice btDevice)
            throws Exception {
        Toast.makeText(this, "Connecting ...", Toast.LENGTH_SHORT).show();
        Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = class1.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Returns the adapter's name, its address when the name is null, or an empty string when the
     * device has no Bluetooth adapter. It also fills BA if that was still unset.
     */
    public String getLocalBtName() {

        if (BA == null) {
            BA = BluetoothAdapter.getDefaultAdapter();
        }
        String myDeviceModel = "";
        if (BA != null) {
            myDeviceModel = BA.getName();
            if (myDeviceModel == null) {
                myDeviceModel = BA.getAddress();
            }
        }

        return myDeviceModel;
    }

    /**
     * Binds and tints the playback buttons, shows the current station and attaches the prev, next,
     * play, stop and pause handlers. Each handler that starts playback creates a Player, whose
     * constructor bumps playRequests, so the newest request decides what plays.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void SetRadio() {
        play = (ImageView) findViewById(R.id.play);
        stop = (ImageView) findViewById(R.id.stop);
        pause = (ImageView) findViewById(R.id.pause);
        prev = (ImageView) findViewById(R.id.prev);
        next = (ImageView) findViewById(R.id.next);
        volmin = (ImageView) findViewById(R.id.volmin);
        volmax = (ImageView) findViewById(R.id.volmax);

        //couleur Icon
        play.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        stop.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        pause.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        prev.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        next.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        volmin.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        volmax.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
        radioName.setText(ListeRadioActivity.radioNameList[NumeroRadio]);

        Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);
        //Radio déjà en lecture : afficher pause

        if (EtatRadio.equals("1")) {
            // The station is already playing: the pause button is shown and media_isSet is set to
            // 1 at this index.
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
            ListeRadioActivity.media_isSet[NumeroRadio] = 1;
        }
        //Clic sur Prev
        prev.setOnClickListener(new View.OnClickListener() {
            @TargetApi(16)
            public void onClick(View v) {
                // Title and artist are cleared at once, so the previous song's text does not
                // linger while the new stream loads.
                nom_artiste.setText("");
                title.setText("");
                if (ListeRadioActivity.mediaListPlayer != null) {
                    // Prev stops and resets the shared player so it goes silent at once; a
                    // successful Player releases it and puts its own player in its place.
                    ListeRadioActivity.mediaListPlayer.stop();
                    ListeRadioActivity.mediaListPlayer.reset();
                }
                // Wraps around. With 5 stations and NumeroRadio 0, rad_previous is -1 and becomes
                // 4, the last index.
                int rad_previous = NumeroRadio - 1;
                if (rad_previous < 0)
                    rad_previous = ListeRadioActivity.radioUrlList.length - 1;
                Picasso.get().load(ListeRadioActivity.radioLogoList[rad_previous]).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);
                // NumeroRadio and UrlRadio are updated before the loads and tasks below, so the
                // background Target, the share text and the 30 s refresh all follow the new
                // station.
                NumeroRadio = rad_previous;
                UrlRadio = ListeRadioActivity.radioUrlList[rad_previous];
                Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).into(bgTarget = new Target() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        //do something with the bitmap

                        bg_radioImg.setBackground(new BitmapDrawable(bitmap));

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }});
                radioName.setText(ListeRadioActivity.radioNameList[NumeroRadio]);
                // The new Player's request number outranks any Player still preparing, so an
                // earlier station cannot start after this one.
                new Player().execute(ListeRadioActivity.radioUrlList[rad_previous], String.valueOf(rad_previous));
                new GetDataMP3().execute(ListeRadioActivity.radioUrlList[rad_previous]);
                // Restarts the 30 s timer, so the next automatic refresh counts from this change.
                HandlerTitle();
            }
        });
        //Clic sur Next
        next.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                nom_artiste.setText("");
                title.setText("");
                if (ListeRadioActivity.mediaListPlayer != null) {
                    // Next only pauses the shared player; unlike prev, it does not stop or reset
                    // it before the new Player replaces it.
                    ListeRadioActivity.mediaListPlayer.pause();
                }
                // Wraps the other way. With 5 stations, NumeroRadio 4 gives 5, which is not below
                // the length, so it becomes 0.
                int rad_next = NumeroRadio + 1;
                if (rad_next >= ListeRadioActivity.radioUrlList.length)
                    rad_next = 0;

                NumeroRadio = rad_next;
                Log.d("+++++NeXT",String.valueOf(NumeroRadio));
                UrlRadio = ListeRadioActivity.radioUrlList[rad_next];
                radioName.setText(ListeRadioActivity.radioNameList[NumeroRadio]);
                Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).into(bgTarget = new Target() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                     //do something with the bitmap

                        bg_radioImg.setBackground(new BitmapDrawable(bitmap));

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }});
                Picasso.get().load(ListeRadioActivity.radioLogoList[rad_next]).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);
                new Player().execute(ListeRadioActivity.radioUrlList[rad_next], String.valueOf(rad_next));
                new GetDataMP3().execute(ListeRadioActivity.radioUrlList[rad_next]);
                HandlerTitle();

            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // Play hides itself at once. Player shows pause when the stream starts, or shows
                // play again if the stream fails.
                play.setVisibility(View.GONE);
                UrlRadio = ListeRadioActivity.radioUrlList[NumeroRadio];
                Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).into(bgTarget = new Target() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        //do something with the bitmap

                        bg_radioImg.setBackground(new BitmapDrawable(bitmap));

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }});
                // Any paused or playing stream is stopped and reset, and a new Player prepares the
                // same station from scratch. Play therefore starts the stream anew rather than
                // resuming the paused player.
                if (ListeRadioActivity.mediaListPlayer != null) {
                    ListeRadioActivity.mediaListPlayer.stop();
                    ListeRadioActivity.mediaListPlayer.reset();
                }
                Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);

                new Player().execute(UrlRadio, String.valueOf(NumeroRadio));

            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // Stop marks no station as playing, which also makes PlayOnLoad start a new Player
                // when this screen is opened again. Bumping playRequests means a Player still
                // preparing is dropped when it finishes, rather than starting.
                ListeRadioActivity.radioPlayID = -1;
                playRequests++;
                if (ListeRadioActivity.mediaListPlayer != null) {
                    ListeRadioActivity.mediaListPlayer.stop();
                    ListeRadioActivity.mediaListPlayer.reset();
                }
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause only pauses the shared player, which stays set; the next play still stops,
                // resets and replaces it.
                ListeRadioActivity.radioPlayID = -1;
                playRequests++;
                if (ListeRadioActivity.mediaListPlayer != null) {
                    ListeRadioActivity.mediaListPlayer.pause();
                }
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);

            }
        });
        // Loads the current logo into the background again. This Target replaces the one from
        // PlayOnLoad in bgTarget.
        Picasso.get().load(ListeRadioActivity.radioLogoList[NumeroRadio]).placeholder(R.drawable.radio).into(bgTarget = new Target() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
           //do something with the bitmap

                    bg_radioImg.setBackground(new BitmapDrawable(bitmap));

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }});
    }

    /**
     * Prepares one stream in the background. Its parameters are the stream URL and the station
     * index as a decimal string; the index is returned so onPostExecute can record which station
     * plays. Example: Player A takes request 1, a tap on next creates B with request 2, and when A
     * finishes, 1 differs from 2, so A's player is released unheard.
     */
    class Player extends AsyncTask<String, Void, Integer> {
        /**
         * Stays 1 unless preparation throws.
         */
        int isSet = 1;
        MediaPlayer mediaPlayer;
        /**
         * Taken at construction on the main thread, where every change to playRequests happens, so
         * the counter is never touched from the worker thread.
         */
        final int request = ++playRequests;

        @Override
        protected Integer doInBackground(String... strings) {
            // The new instance is prepared out of reach of the buttons, which only touch the
            // shared player; onPostExecute puts it in its place if it is still wanted.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(strings[0]);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare() blocks until the stream is ready or fails, which is why it runs in
                // doInBackground; setAudioStreamType has to come before it.
                mediaPlayer.prepare();
            } catch (Exception e) {
                // Any failure while setting up the stream leaves isSet at 0, so onPostExecute
                // does not start playback and marks no station as playing.
                isSet = 0;
            }
            // strings[1] must be a decimal index, or parseInt throws; the URL in strings[0] is not
            // returned.
            return Integer.parseInt(strings[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The loading panel shown in onPreExecute is hidden whatever the outcome.
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.btnload);
            linLayout.setVisibility(View.INVISIBLE);
            if (request != playRequests) {
                // A stop, a pause or another station was asked for meanwhile: this one is not
                // wanted.
                mediaPlayer.release();
            } else if (isSet != 0) {
                // The shared player that this one replaces is released, not dropped.
                if (ListeRadioActivity.mediaListPlayer != null) {
                    ListeRadioActivity.mediaListPlayer.release();
                }
                // From here the shared player is this instance, and stop, pause, prev and next act
                // on it.
                ListeRadioActivity.mediaListPlayer = mediaPlayer;
                ListeRadioActivity.mediaListPlayer.start();
                ListeRadioActivity.radioPlayID = result;
                play.setVisibility(View.GONE);
                pause.setVisibility(View.VISIBLE);
            } else {
                // Nothing plays: no station is the playing one, and play is offered again.
                mediaPlayer.release();
                ListeRadioActivity.radioPlayID = -1;
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
                Toast.makeText(RadioPlayerActivity.this, "Lecture impossible", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Shows the loading panel and colours its text before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.btnload);
            linLayout.setVisibility(View.VISIBLE);
            TextView txView = (TextView) findViewById(R.id.loadrad);
            txView.setTextColor(Color.parseColor(session.getcouleurtext()));

        }
    }

    /**
     * Ties the seek bar to the music stream volume and tints it with the secondary colour.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initControls() {
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.volumeSeekbar);
           volumeSeekbar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
            volumeSeekbar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
            volumeSeekbar.setThumbTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar spans 0 to the music stream's maximum, so a maximum of 15 gives a range of 0
            // to 15, and it starts at the current volume.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                         // Every change, whether by touch or by code, sets the music volume to
                         // progress. Flag 0 shows no system volume UI.
                         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    });
        } catch (Exception e) {
            // Any failure while binding or tinting is printed. Because the listener is set last,
            // the bar is then left without one.
            e.printStackTrace();
        }
    }

    /**
     * Ends the activity; the back key does not, since onBackPressed is empty.
     */
    public void retourClick(View view) {
        finish();
    }

    /**
     * Builds a plain-text share message in French with the current title and artist, the app name
     * and the store link, then opens the system chooser. Any exception is caught and ignored.
     */
    public void partager(View view) {
        try {
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"Mon application");
            String corps;
            // "Untitle" is the text GetDataMP3 shows when no title came back; in that case the
            // song name and artist are left out.
            if(title.getText().equals("Untitle")){
                corps ="\n"+"J'écoute la chanson "+"\n"+"\n" +"sur "+session.getnomApp()
                        +"\n"+"\n"+"Et vous pouvez télécharger l'application sur : "+session.getlinkAndroid();            }
            else{
                // An empty store link drops the download sentence; the "Untitle" branch above
                // keeps that sentence either way.
                if(session.getlinkAndroid().equals("")){
                    corps ="\n"+"J'écoute la chanson "+"\n"+"\n" +title.getText()+" de "+nom_artiste.getText()+" sur "+session.getnomApp()
                            +"\n";
                }
                else

                    corps ="\n"+"J'écoute la chanson "+"\n"+"\n" +title.getText()+" de "+nom_artiste.getText()+" sur "+session.getnomApp()
                            +"\n"+"\n"+"Et vous pouvez télécharger l'application sur : "+session.getlinkAndroid()+"\n";
            }

            intent.putExtra(Intent.EXTRA_TEXT,corps);
            startActivity(Intent.createChooser(intent,"Choisir"));} catch (Exception e) {
        }
    }
    /**
     * Starts a fresh copy of this screen for the current station without finishing this one.
     * EtatRadio is passed on as this instance received it.
     */
    public void Refresh_playRad_Click(View view) {
        Intent intent = new Intent(getApplicationContext(), RadioPlayerActivity.class);
        intent.putExtra(EXTRA_URL, UrlRadio);
        intent.putExtra(EXTRA_ETAT, EtatRadio);
        // Initialise() reads this extra with getStringExtra
        intent.putExtra(EXTRA_NUMERO, String.valueOf(NumeroRadio));
        startActivity(intent);
    }
    /**
     * The task re-posts itself every 30000 ms (30 s) to refresh the title and artwork. Each call
     * replaces the pending refresh, so prev and next keep one chain, which onDestroy ends.
     */
    private void HandlerTitle() {
        // Clearing every pending callback first is what keeps a single chain; each call would
        // otherwise add another 30 s loop.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads UrlRadio when it fires, so after prev or next it fetches data for the new
                // station.
                new GetDataMP3().execute(UrlRadio);
                HandlerTitle();
            }
        }, 30000L);
    }

    /**
     * Takes the stream URL and returns three strings: title, artist (each empty when unknown) and
     * the raw search response. The third is "unsuccessful" for a non-200 reply, or "exception"
     * when a step fails. onPostExecute shows the texts and, when the response parses and has
     * results, loads the first result's artworkUrl100.
     */
    public class GetDataMP3 extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... args) {

            String[] results = new String[3];
            // Stays null when the URL is malformed or the header read throws; both texts then
            // become empty.
            ParsingHeaderData.TrackData trackDetails = null;
            try {
                URL url = new URL(args[0]);
                trackDetails = new ParsingHeaderData().getTrackDetails(url);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (trackDetails == null) {
                results[0] = "";
                results[1] = "";
            } else {
                results[0] = trackDetails.title;
                results[1] = trackDetails.artist;
            }

            URL url = null;
            try {
                // The search term is title and artist joined by a space, form-encoded and
                // lowercased. Title "Hello" and artist "Adele" give "Hello+Adele", then
                // "hello+adele"; with both empty the term is a single "+".
                String request = URLEncoder.encode(results[0] + " " + results[1], "utf-8");

                url = new URL("https://itunes.apple.com/search?term=" + request.toLowerCase());
            } catch (MalformedURLException e) {
                e.printStackTrace();

                results[2] = "exception";

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                // A read may wait 10 s and a connect 15 s before an IOException marks the result
                // as failed.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The POST body is the single form field test with an empty value, encoded as
                // "test="; the search term itself travels in the query string.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("test", "");
                String query = builder.build().getEncodedQuery();
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();
                urlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                results[2] = "exception";
            }
            try {
                // Only a 200 reply is read. Its lines are joined without their line breaks, which
                // still leaves JSON text parseable.
                int response_code = urlConnection.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    results[2] = result.toString();
                } else {
                    results[2] = "unsuccessful";

                }

            } catch (IOException e) {
                e.printStackTrace();
                results[2] = "exception";

            } finally {
                // The connection is closed after the read, whichever way it went.
                urlConnection.disconnect();
            }
            return results;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Empty fields become "Untitle" and "Unknown artist" before being shown; partager
            // checks for the first.
            titleV = result[0];
            String artist = result[1];
            if (titleV.equals(""))
                titleV = "Untitle";
            if (artist.equals(""))
                artist = "Unknown artist";
            nom_artiste.setText(artist);
            title.setText(titleV);
            Log.d("+++++NeXT", titleV);
            Log.d("+++++NeXT", artist);
            try {
                // A failure marker such as "unsuccessful" or "exception" is not JSON, so the
                // JSONException branch keeps the current artwork.
                JSONObject obj = new JSONObject(result[2]);
                // resultCount is read as text and parsed; zero results also keep the current
                // artwork.
                int nbResult = Integer.parseInt(obj.getString("resultCount"));
                if (nbResult > 0) {
                    JSONArray j = obj.getJSONArray("results");
                    String artworkUrl100 = j.getJSONObject(0).getString("artworkUrl100");
                    // Only the first result's artworkUrl100 is used, cropped to fit the artwork
                    // view.
                    image_artiste_radio = (ImageView) findViewById(R.id.image_artiste_radio);
                    Picasso.get().load(artworkUrl100).placeholder(R.drawable.radio).centerCrop().fit().into(image_artiste_radio);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the title refresh chain and unregisters the discovery receiver if it was registered.
     * The shared player is not touched, so whatever is playing keeps playing after this screen
     * closes.
     */
    @Override
    public void onDestroy()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }
    /**
     * Left empty, without calling super, so the back key does not close this screen; retourClick
     * is the way out.
     */
    @Override
    public void onBackPressed() {
    }
}
