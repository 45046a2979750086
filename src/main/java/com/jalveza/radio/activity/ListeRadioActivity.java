/*
 * Shows the stations fetched from the server, opens RadioPlayerActivity for a tapped station, and
 * shows the track title and artwork of the station that plays. onCreate stops any podcast player,
 * keeps or makes the shared static MediaPlayer, and starts GetListeRadio. The JSON reply of
 * GetListeRadio fills the static parallel arrays, which SetlistRadio turns into one inflated row
 * per station. The static radioPlayID marks the playing row: SetlistRadio and onResume give that
 * row the pause drawable and call SuivreTitre, which starts HandlerTitle's 3-second loop of
 * GetDataMP3 tasks that read stream metadata and iTunes artwork. A Firebase token, when one
 * exists, is stored in the session and posted by SendFirebaseTokenRadioService.
 */
package com.jalveza.radio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.jalveza.radio.R;
import com.jalveza.radio.webService.UrlService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListeRadioActivity extends BaseActivity
{

    /**
     * Stream URL of each station; index i here matches index i in every other per-station array.
     * It is null until the first list loads, and set back to null when the reply cannot be parsed.
     */
    public static String[] radioUrlList;

    /**
     * Play state per station, set to 0 for every row by SetlistRadio; its value goes to the player
     * screen as the "etatRadio" extra.
     */
    private Integer[] is_radioPlay;

    /**
     * Set to 0 for every station by SetlistRadio; static, so other classes can read it.
     */
    public static Integer[] media_isSet;

    /**
     * One player shared by the screens; onCreate keeps an existing one so playback goes on when
     * this activity is made again.
     */
    public static MediaPlayer mediaListPlayer;

    public static String[] radioNameList;

    public static String[] radioDescList;

    public static String[] radioLogoList;

    /**
     * Play button of each row; SetlistRadio and onResume swap its drawable between play and pause.
     */
    public static LinearLayout[] start;

    public static LinearLayout[] pause;
    
    /**
     * Index of the playing station, or -1 when none; this class compares against it and does not
     * change it.
     */
    public static Integer radioPlayID = -1;

    /**
     * Server id of each station, parsed from the "id" string of the reply.
     */
    private Integer[] radioIdList;

    String token;

    /**
     * idEnCours picks the row whose image gets the artwork; urlEnCours is the stream the title
     * loop polls.
     */
    int idEnCours;
    String urlEnCours = "";

    /**
     * Shared with GetDataMP3, which declares no url or conn of its own, so each poll overwrites
     * these two.
     */
    URL url;

    HttpURLConnection conn;

    LinearLayout linear_liste_radio, linear_row_radio_1, linear_row_radio_2, linearRowRadioTransp;

    TextView txt_nom_radio, txt_desc_radio;

    /**
     * Logo view of each row; GetDataMP3 replaces the playing row's logo with track artwork.
     */
    ImageView[] imageRadio;

    /**
     * True while the title loop runs; clearing it lets the already posted tick run once more, and
     * that tick then stops rescheduling.
     */
    boolean mediaIsPlay = false;

    /**
     * The podcast player is stopped before anything else so two players never sound together; the
     * list request and the token post both run asynchronously after the layout is set.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //Empêche le téléphone de se mettre en veille
        setContentView(R.layout.activity_liste_radio);

        // arrêt de ListePodcastPlayer si lancer
        if (ListePodcastActivity.mediaListPodcastPlayer != null)
        {
            // stop, then release, then null: a released player cannot be reused, and podPlayID at
            // -1 tells the podcast screen that nothing plays.
            ListePodcastActivity.mediaListPodcastPlayer.stop();
            ListePodcastActivity.mediaListPodcastPlayer.release();
            ListePodcastActivity.mediaListPodcastPlayer = null;
            ListePodcastActivity.podPlayID = -1;
        }    

        // A player is made when there is none; a re-created screen keeps the one that plays.
        if (mediaListPlayer == null)
            mediaListPlayer = new MediaPlayer();

        linear_liste_radio = findViewById(R.id.linear_liste_radio);
        // Colours come from the session as strings; Color.parseColor throws
        // IllegalArgumentException on a malformed one.
        linear_liste_radio.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        TextView txtlogo = (TextView) super.findViewById(R.id.txt_logo_header);
        txtlogo.setText(session.getnomApp());

        // Rows are not built here; GetListeRadio builds them in onPostExecute on the UI thread.
        new GetListeRadio().execute();

        // The token can be null when Firebase has not produced one yet; then nothing is stored or
        // sent.
        token = FirebaseInstanceId.getInstance().getToken();

        if (token != null)
        {
            session.setFirebaseToken(token);
            new SendFirebaseTokenRadioService().execute();
        }
    }

    /**
     * Re-marks the rows on return from the player screen; skipped while no list has loaded.
     */
    protected void onResume()
    {
        super.onResume();

        if (radioUrlList != null)
            for (int i = 0; i < radioUrlList.length; i++)
            {
                // Example with 4 stations and radioPlayID 2: row 2 gets the pause drawable and the
                // title loop follows it, rows 0, 1 and 3 get play.
                if (radioPlayID == i)
                {
                    start[radioPlayID].setBackground(ContextCompat.getDrawable(getBaseContext(),
                                                                               R.drawable.pause));
                    SuivreTitre(i);
                }
                else
                {
                    start[i].setBackground(ContextCompat.getDrawable(getBaseContext(),
                                                                     R.drawable.play));
                }
            }
    }

    /**
     * Self-rescheduling loop: each call, while mediaIsPlay holds, posts a runnable 3000 ms later
     * that fetches metadata and calls HandlerTitle again, which checks the flag anew.
     */
    private void HandlerTitle()
    {

        if (mediaIsPlay == true)
        {
            new Handler().postDelayed(new Runnable() {
                public void run()
                {
                    // A new task each tick, since an AsyncTask instance can execute only once.
                    new ListeRadioActivity.GetDataMP3().execute(urlEnCours);
                    HandlerTitle();
                }
            }, 3 * 1000);
        }

    }

    /**
     * Starts the title poll on the playing station, unless it already runs.
     */
    private void SuivreTitre(int i)
    {
        // Index and URL are updated even when the loop already runs, so the next tick polls the
        // new station.
        idEnCours = i;
        urlEnCours = radioUrlList[i];
        // The flag guard keeps a second loop from starting beside a running one.
        if (!mediaIsPlay)
        {
            mediaIsPlay = true;
            HandlerTitle();
        }
    }

    /**
     * Builds one row per station from the parallel arrays, which must all have the length of
     * radioUrlList; GetListeRadio calls it once they are filled.
     */
    private void SetlistRadio()
    {

        LinearLayout listeRadio = (LinearLayout) findViewById(R.id.Li_liste_radio);
        // All per-row arrays are sized to the station count so a row index is valid in each.
        media_isSet = new Integer[radioUrlList.length];
        is_radioPlay = new Integer[radioUrlList.length];

        start = new LinearLayout[radioUrlList.length];
        pause = new LinearLayout[radioUrlList.length];
        imageRadio = new ImageView[radioUrlList.length];


        for (int i = 0; i < radioUrlList.length; i++)
        {

            media_isSet[i] = 0;
            is_radioPlay[i] = 0;

            View view;
            // Inflated with no parent; the row is attached by addView at the end of the loop.
            view = getLayoutInflater().inflate(R.layout.row_radio, null);

            start[i] = view.findViewById(R.id.playRadio);
            pause[i] = view.findViewById(R.id.pauseRadio);

            txt_nom_radio = (TextView) view.findViewById(R.id.txt_nom_radio);

            // setBackgroundTintList exists only from API 21, so older devices keep the untinted
            // buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                start[i].setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
                pause[i].setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
            }

            linear_row_radio_1 = (LinearLayout) view.findViewById(R.id.linear_row_radio_1);
            linear_row_radio_1.setBackgroundColor(Color.parseColor(session.getcouleurlistingprimaire()));     
            linear_row_radio_2 = (LinearLayout) view.findViewById(R.id.linear_row_radio_2);
            linear_row_radio_2.setBackgroundColor(Color.parseColor(session.getcouleurlistingsecondaire()));           
            linearRowRadioTransp = (LinearLayout) view.findViewById(R.id.linearRowRadioTransp);
            linearRowRadioTransp.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
            linearRowRadioTransp.setAlpha(0.85f);

            txt_desc_radio = (TextView) view.findViewById(R.id.txt_desc_radio);
            imageRadio[i] = view.findViewById(R.id.imageRadio);

            txt_nom_radio.setText(radioNameList[i]);
            txt_nom_radio.setTextColor(Color.parseColor(session.getcouleurtext()));

            txt_desc_radio.setText(radioDescList[i]);
            txt_desc_radio.setTextColor(Color.parseColor(session.getcouleurtext()));

            // Picasso shows the placeholder until the logo arrives and scales the image to the
            // view.
            Picasso.get().load(radioLogoList[i]).placeholder(R.drawable.radio).centerCrop().fit().into(imageRadio[i]);


            // Final copy of the index, captured by the click listener.
            final int ia = i;
            LinearLayout row = view.findViewById(R.id.linear_row_radio_1);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Stops the title loop; onResume starts it again on return if a station plays.
                    mediaIsPlay = false;

                    // Tapping another station while one plays stops and resets the shared player;
                    // tapping the playing station leaves it running. Example: radioPlayID 1, tap
                    // row 3 stops it, tap row 1 keeps it.
                    if (ia != radioPlayID && radioPlayID != -1)
                    {
                        mediaListPlayer.stop();
                        mediaListPlayer.reset();
                    }

                    // Démarrage de la page du player
                    Intent open_player = new Intent(getApplicationContext(),
                                                    RadioPlayerActivity.class);
                    // All extras are sent as strings, including the play state and row index.
                    open_player.putExtra("urlRadio", radioUrlList[ia]);
                    open_player.putExtra("etatRadio", String.valueOf(is_radioPlay[ia]));
                    open_player.putExtra("numeroRadio", String.valueOf(ia));
                    startActivity(open_player);
                }
            });


            // Adding at index i keeps the server's order.
            listeRadio.addView(view, i);

        }

        // Runs after every row exists, so start[i] is set for each index.
        for (int i = 0; i < radioUrlList.length; i++)
        {
            if (i == radioPlayID)
            {
                start[i].setBackground(ContextCompat.getDrawable(getBaseContext(),
                                                                 R.drawable.pause));
                SuivreTitre(i);
            }
            else
            {
                start[i].setBackground(ContextCompat.getDrawable(getBaseContext(),
                                                                 R.drawable.play));
            }
        }

    }

    @Override protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onDestroy()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Efface la demande d'un écran allumé.
        super.onDestroy();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Empty override: list item clicks do nothing on this screen.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    }

    /**
     * Returns the reply body on HTTP 200, "unsuccessful" on any other status, or a string
     * beginning with "exception" on a failure; onPostExecute branches on these.
     */
    public class GetListeRadio extends AsyncTask<String, Void, String>
    {
        HttpURLConnection conn;
        URL url = null;

        /**
         * Runs on the UI thread before the request, showing the loading bar.
         */
        @Override protected void onPreExecute()
        {
            // ProgressBar de chargement du call Radio
            LinearLayout loadbtn = (LinearLayout) findViewById(R.id.btnload);
            loadbtn.setVisibility(View.VISIBLE);
            TextView tv_loading = (TextView) findViewById(R.id.loadingliste);
            tv_loading.setTextColor(Color.parseColor(session.getcouleurtext()));
            linear_liste_radio.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        }

        @Override protected String doInBackground(String... params)
        {
            try
            {
                // The endpoint is built from the UrlService constants.
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.GET_RADIOS);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }
            try
            {
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each give up after 5 seconds.
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is form-encoded with the app's uuid only.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("uuid", getString(R.string.uuid));

                String query = builder.build().getEncodedQuery();

                // Getting the output stream opens the connection, so the body is written before
                // connect is called.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            }
            catch (IOException e1)
            {
                // A failure while sending ends the task here; the read step is not reached.
                conn.disconnect();
                return "exception1_" + e1.getMessage();
            }
            try
            {
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the lines are joined without separators; JSON
                    // parsing does not need them.
                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }
                    return (result.toString());
                }
                else
                {
                    return ("unsuccessful");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "exception2_" + e.getMessage();
            }
            finally
            {
                // Runs after either return, closing the connection in every outcome of the read
                // step.
                conn.disconnect();
            }
        }

        @Override protected void onPostExecute(String result)
        {
            // ProgressBar de chargement du call Radio
            LinearLayout loadbtn = (LinearLayout) findViewById(R.id.btnload);
            // The loader is hidden in every outcome.
            loadbtn.setVisibility(View.GONE);

            // A non-200 reply and the "exception..." strings of a failed request show this
            // dialog, and no rows are built.
            if (result.equals("unsuccessful") || result.startsWith("exception"))
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ListeRadioActivity.this);
                dialog.setMessage("Problème de connexion avec le serveur");
                AlertDialog alert = dialog.create();
                alert.show();
            }
            else
            {
                try
                {

                    // Expected shape: callResult "200" and a data array of objects with url, nom,
                    // description, logo and id.
                    JSONObject jObj_result = new JSONObject(result);

                    // callResult is compared as a string, not a number.
                    if (jObj_result.getString("callResult").equals("200"))
                    {   
                        JSONArray jArray = jObj_result.getJSONArray("data");
                        radioUrlList = new String[jArray.length()];
                        radioIdList = new Integer[jArray.length()];
                        radioNameList = new String[jArray.length()];
                        radioDescList = new String[jArray.length()];
                        radioLogoList = new String[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++)
                        {
                            JSONObject jObject = jArray.getJSONObject(i);
                            radioUrlList[i] = jObject.getString("url");
                            // A missing name shows "Pas de nom" and a missing description shows an
                            // empty text.
                            if (jObject.has("nom"))
                            {
                                radioNameList[i] = jObject.getString("nom");
                            }
                            else
                            {
                                radioNameList[i] = "Pas de nom";
                            }
                            if (jObject.has("description"))
                            {
                                radioDescList[i] = jObject.getString("description");
                            }
                            else
                            {
                                radioDescList[i] = "";
                            }
                            // The logo field is a file name appended to the image base URL.
                            radioLogoList[i] = UrlService.BASE_URL + UrlService.GET_IMG_RADIO + jObject
                                                       .getString("logo");
                            radioIdList[i] = Integer.valueOf(jObject.getString("id"));
                        }
                        // Rows are built only after every array is filled.
                        SetlistRadio();
                    }
                    else
                    {
                        // Any other callResult shows the server's message with an Ok button that
                        // only closes it.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ListeRadioActivity.this);
                        dialog.setMessage(jObj_result.getString("message"))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int id)
                                    {
                                    }
                                });
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // No rows were built for this list, so onResume must not walk it.
                    radioUrlList = null;
                }
            }
        }
    }

    /**
     * Posts the session's Firebase token, device type, package name and app uuid to the token
     * endpoint.
     */
    public class SendFirebaseTokenRadioService extends AsyncTask<String, Void, String>
    {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.ADD_TOKEN);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }
            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput method depict handling of both send and receive
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Build the form parameters sent in the request body
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", session.getFirebaseToken())
                        .appendQueryParameter("device_type", "Android")
                        .appendQueryParameter("packagename", getApplicationContext().getPackageName())
                        .appendQueryParameter("uuidapp", getString(R.string.uuid));
                String query = builder.build().getEncodedQuery();

                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                conn.disconnect();
                return "exception1_" + e1.getMessage();
            }
            try
            {
                // A 200 body is read and returned but not used by onPostExecute.
                int response_code = conn.getResponseCode();
                // If response code is 200  means response is okay

                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    // Get resources from downloaded resource
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }
                    return (result.toString());
                }
                else
                {
                    return ("unsuccessful");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "exception2_" + e.getMessage();
            }
            finally
            {
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only a non-200 status shows the dialog; the "exception" results are not shown.
            if (result.equals("unsuccessful"))
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ListeRadioActivity.this);
                dialog.setMessage("Problème de connexion avec le serveur");
                AlertDialog alert = dialog.create();
                alert.show();
            }

        }

    }

    /**
     * Returns three strings: stream title, stream artist, and the iTunes reply body or
     * "unsuccessful" or "exception".
     */
    public class GetDataMP3 extends AsyncTask<String, Void, String[]>
    {
        @Override protected String[] doInBackground(String... uri)
        {
            String title = "";
            String artist = "";
            String data_iTunes = "";
            String[] result = new String[3];

            ParsingHeaderData.TrackData trackData = null;

            try
            {
                // An empty stream URL is replaced by a fixed address so the URL constructor gets a
                // valid one.
                if (uri[0].equals(""))
                {
                    uri[0] = "https://www.google.com";
                }                  
                URL url_stream_radio = new URL(uri[0]);
                // Any exception while reading track details leaves trackData null.
                ParsingHeaderData hTracker = new ParsingHeaderData();
                trackData = hTracker.getTrackDetails(url_stream_radio);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // No track data gives empty title and artist, which onPostExecute shows as defaults.
            if (trackData == null){
                title = "";
                artist = "";
            } else {
                title = trackData.title;
                artist = trackData.artist;
            }

            result[0] = title;
            result[1] = artist;

            // Query the iTunes search for the artwork of the current track
            try
            {
                // Example: title "Song" and artist "Band" give "Song Band", encoded as "Song+Band"
                // and lowercased to "song+band".
                String query = title + " " + artist;

                String encodeURL = URLEncoder.encode(query, "utf-8");
                url = new URL("https://itunes.apple.com/search?term=" + encodeURL.toLowerCase());


            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                result[2] = "exception";
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            try
            {
                // url and conn here are the activity's fields.
                conn = (HttpURLConnection) url.openConnection();
                // Read gives up after 10 seconds and connect after 15.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                // The search is sent as a POST with a single empty "test" parameter.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("test", "");

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                result[2] = "exception";
            }
            try
            {
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    // Get resources from downloaded resource
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result_iTunes = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        result_iTunes.append(line);
                    }
                    data_iTunes = result_iTunes.toString();
                    result[2] = data_iTunes;
                }
                else
                {
                    result[2] = "unsuccessful";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result[2] = "exception";
            }
            finally
            {
                conn.disconnect();
            }
            return result;
        }

        /**
         * Runs on the UI thread with the three strings from doInBackground.
         */
        @Override protected void onPostExecute(String[] entityData)
        {
            TextView tv_title = (TextView) findViewById(R.id.title);
            String title = entityData[0];
            String artist = entityData[1];
            String urlArt = entityData[2];

            if (title.equals(""))
                title = "Untitle";
            if (artist.equals(""))
                artist = "Unknown artist";

            // Example: artist "Band" and title "Song" show "Band-Song"; both empty show "Unknown
            // artist-Untitle".
            tv_title.setText(artist + "-" + title);
            tv_title.setTextColor(Color.parseColor(session.getcouleurtext()));

            // An "exception" value is parsed too; it fails as JSON and lands in the catch below.
            if (!urlArt.equals("unsuccessful"))
            {
                try
                {

                    JSONObject jObj_result = new JSONObject(urlArt);
                    // resultCount is read as a string and parsed; with no results the logo stays.
                    if (Integer.parseInt(jObj_result.getString("resultCount")) > 0)
                    {
                        JSONArray jArray = jObj_result.getJSONArray("results");
                        // Only the first search result's 100-pixel artwork is used.
                        JSONObject jObj_artworkUrl100 = jArray.getJSONObject(0);

                        String urlArtworkUrl100 = jObj_artworkUrl100.getString("artworkUrl100");

                        // Artwork goes into the playing row's image, replacing its logo.
                        Picasso.get().load(urlArtworkUrl100)
                                .placeholder(R.drawable.radio).centerCrop()
                                .fit().into(imageRadio[idEnCours]);

                    }

                }

                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

        }

    }

}
