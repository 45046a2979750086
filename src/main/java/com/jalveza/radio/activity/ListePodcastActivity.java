/*
 * Lists podcasts fetched from the server and opens a player screen for the one tapped. onCreate
 * first stops the radio player held by ListeRadioActivity, then starts GetListePodcast. The task
 * POSTs the app uuid and, on a "200" callResult, fills the static parallel arrays for URL, id,
 * name, description and logo. It then calls SetlistPodcast, which inflates one row per entry and
 * records each row's start and pause buttons in static arrays. podPlayID and the static
 * MediaPlayer describe which podcast is marked as playing. onResume and the end of SetlistPodcast
 * both use podPlayID to show pause on that row's start button and play on every other row.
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
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListePodcastActivity extends BaseActivity {

    /**
     * These are reassigned for every row during SetlistPodcast, so afterwards they point at the
     * last row's views.
     */
    LinearLayout linearRowPodcastTransp, linear_row_podcast_1, linear_row_podcast_2, linear_liste_podcast;
    TextView txt_desc_podcast, txt_nom_podcast;
    ImageView[] imagePodcast;

    /**
     * These are parallel arrays indexed by row position and created with the same length in
     * onPostExecute. Being static, they outlive this activity instance and are replaced on each
     * successful load.
     */
    public static String[] podcastUrlList;
    public static String[] podcastNameList;
    public static String[] podcastDescList;
    public static String[] podcastLogoList;

    /**
     * Sized per row in SetlistPodcast, and each entry is set to 0 there.
     */
    public static Integer[] media_podcast_isSet;
    /**
     * Filled from each entry's "id" field, which is parsed with Integer.valueOf.
     */
    private Integer[] podcastIdList;
    /**
     * Every entry is set to 0 in SetlistPodcast and is sent to the player screen as the
     * "etatPodcast" extra.
     */
    private Integer[] is_podcastPlay;

    String urlPodcastEnCours = "";
    int idPodcastEnCours;

    /**
     * This file never assigns this player. A row click stops and resets it when a different row is
     * marked as playing.
     */
    public static MediaPlayer mediaListPodcastPlayer;
    /**
     * Static arrays holding each row's buttons, indexed like podcastUrlList. onResume updates the
     * start buttons by index.
     */
    public static LinearLayout[] startPodcast;
    public static LinearLayout[] pausePodcast;
    /**
     * -1 means no podcast is marked as playing; any other value is a row index into the arrays
     * above.
     */
    public static Integer podPlayID = -1;
    /**
     * Reset to false on every row click.
     */
    boolean mediaPodcastIsPlay = false;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_liste_podcast);

        //Stop la radio au cas ou elle tourne toujours en arrière plan
        if (ListeRadioActivity.mediaListPlayer != null) {
            ListeRadioActivity.mediaListPlayer.stop();
            ListeRadioActivity.mediaListPlayer.release();
            ListeRadioActivity.mediaListPlayer = null;
            ListeRadioActivity.radioPlayID = -1;
        }
        // This check always passes after the block above, so ListeRadioActivity.mediaListPlayer
        // ends up as a fresh, idle MediaPlayer whether or not one existed before.
        if (ListeRadioActivity.mediaListPlayer == null) {
            ListeRadioActivity.mediaListPlayer = new MediaPlayer();
        }
        ///Basic tools customisation
        linear_liste_podcast = (LinearLayout) findViewById(R.id.linear_liste_podcast);
        // session is not declared in this class, and its colour strings must parse with
        // Color.parseColor.
        linear_liste_podcast.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        TextView txt_logo_header = super.findViewById(R.id.txt_logo_header);
        txt_logo_header.setText(session.getnomApp());

        // Run web service
        new GetListePodcast().execute();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // podcastUrlList stays null until the first successful load, and is set back to null on a
        // JSON error. Because the arrays are static, on a later visit they still hold the earlier
        // list's buttons until the new task replaces them.
        if (podcastUrlList != null) {

            for (int i = 0; i < podcastUrlList.length; i++) {
                // Compares the boxed podcast index with the row index. For example, with podPlayID
                // 2, row 2 shows pause and every other row shows play.
                if(podPlayID == i) {
                    startPodcast[i].setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.pause));
                } else {
                    startPodcast[i].setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.play));
                }
            }
        }
    }

    /**
     * Must run only after onPostExecute has filled the parallel arrays. It sizes every per-row
     * array to podcastUrlList.length, so all arrays share one index space.
     */
    private void SetlistPodcast() {

        LinearLayout Li_liste_podcast = (LinearLayout) findViewById(R.id.Li_liste_podcast);

        final int len = podcastUrlList.length;
        media_podcast_isSet = new Integer[len];
        is_podcastPlay = new Integer[len];
        startPodcast = new LinearLayout[len];
        pausePodcast = new LinearLayout[len];
        imagePodcast = new ImageView[len];

        for (int i = 0; i < podcastUrlList.length; i++) {
            // A final copy of the index, so each click listener and the Picasso call use this
            // row's position.
            final int ia = i;
            media_podcast_isSet[i] = 0;
            is_podcastPlay[i] = 0;
            View row_podcast = getLayoutInflater().inflate(R.layout.row_podcast, null);

            startPodcast[i] = (LinearLayout) row_podcast.findViewById(R.id.playPodcast);
            pausePodcast[i] = (LinearLayout) row_podcast.findViewById(R.id.pausePodcast);

            txt_nom_podcast = (TextView) row_podcast.findViewById(R.id.txt_nom_podcast);

            // setBackgroundTintList exists from API 21 on; older devices keep the drawables
            // untinted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                startPodcast[i].setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
                pausePodcast[i].setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
            }

            linear_row_podcast_1 = (LinearLayout) row_podcast.findViewById(R.id.linear_row_podcast_1);
            linear_row_podcast_1.setBackgroundColor(Color.parseColor(session.getcouleurlistingprimaire()));
            linear_row_podcast_2 = (LinearLayout) row_podcast.findViewById(R.id.linear_row_podcast_2);
            linear_row_podcast_2.setBackgroundColor(Color.parseColor(session.getcouleurlistingsecondaire()));

            linearRowPodcastTransp = (LinearLayout) row_podcast.findViewById(R.id.linearRowPodcastTransp);
            linearRowPodcastTransp.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
            // The secondary colour is laid over the row at 85% opacity, so part of what lies
            // beneath shows through.
            linearRowPodcastTransp.setAlpha(0.85f);

            txt_desc_podcast = (TextView) row_podcast.findViewById(R.id.txt_desc_podcast);
            imagePodcast[i] = (ImageView) row_podcast.findViewById(R.id.imagePodcast);
            //nom du podcast
            txt_nom_podcast.setText(podcastNameList[i]);
            txt_nom_podcast.setTextColor(Color.parseColor(session.getcouleurtext()));
            //Description du podcast
            txt_desc_podcast.setText(podcastDescList[i]);
            txt_desc_podcast.setTextColor(Color.parseColor(session.getcouleurtext()));
            //Image du podcast
            Picasso.get()
                    .load(podcastLogoList[ia])
                    .placeholder(R.drawable.micro)
                    .centerCrop().fit()
                    .into(imagePodcast[ia]);

            // Ligne Cliquable
            LinearLayout PodcastDrawer = (LinearLayout) row_podcast.findViewById(R.id.linear_row_podcast_1);
            // The whole first row container acts as the click target and opens the player screen
            // for this podcast.
            PodcastDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaPodcastIsPlay = false;

                    // Playback is stopped only when another row is marked as playing. For example,
                    // with podPlayID 1, tapping row 3 stops and resets the player, while tapping
                    // row 1 leaves it running. podPlayID itself is not changed here.
                    if (ia != podPlayID && podPlayID != -1) {
                        mediaListPodcastPlayer.stop();
                        mediaListPodcastPlayer.reset();
                    }

                    Intent pageplayer = new Intent(getApplicationContext(), PodcastPlayerActivity.class);

                    pageplayer.putExtra("urlPodcast", podcastUrlList[ia]);
                    // is_podcastPlay holds 0 for every row in this file, so this extra is the
                    // string "0".
                    pageplayer.putExtra("etatPodcast", String.valueOf(is_podcastPlay[ia]));
                    // The row index is passed as a string. For example, the third row sends "2".
                    pageplayer.putExtra("numeroPodcast", String.valueOf(ia));
                    startActivity(pageplayer);
                }
            });

            // Ajout du layout dans la liste
            Li_liste_podcast.addView(row_podcast, i);
        }

        // Here the playing row's start button gets the pause image, and the other rows' start
        // buttons get play, as onResume later does.
        for (int j = 0; j < podcastUrlList.length; j++) {

            if (j == podPlayID) {
                startPodcast[j].setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.pause));
            } else {
                startPodcast[j].setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.play));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * Runs the same request flow as the page list in DynamicActivity. It adds 5-second timeouts
     * and stores its results in the static arrays instead of building views directly.
     */
    public class GetListePodcast extends AsyncTask<String, Void, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {

            // Shows the loading panel on the UI thread before the request starts; onPostExecute
            // hides it.
            LinearLayout btn_load_podcast = (LinearLayout) findViewById(R.id.btn_load_podcast);
            btn_load_podcast.setVisibility(View.VISIBLE);
            TextView loadingListe = (TextView) findViewById(R.id.loadinglistePodcast);
            loadingListe.setTextColor(Color.parseColor(session.getcouleurtext()));
            linear_liste_podcast.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                // A malformed address returns the bare marker "exception", which onPostExecute
                // treats as a failure.
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.GET_PODCASTS);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {

                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 5000 ms. A timeout raises an IOException, so it becomes an
                // "exception1_" or "exception2_" marker depending on which block it hits.
                conn.setReadTimeout(5000 /*milliseconds*/);
                conn.setConnectTimeout(5000 /*milliseconds*/);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //send app uuid
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("uuid", getString(R.string.uuid));
                // Gives a form-encoded body of the form "uuid=" followed by the encoded string
                // resource.
                String query = builder.build().getEncodedQuery();

                // Asking for the output stream opens the connection, so the body is written before
                // the response code is read.
                OutputStream os = conn.getOutputStream();

                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                conn.connect();

            } catch (IOException e1) {

                conn.disconnect();
                // Unlike the other catch blocks, nothing is printed here; only the marker carries
                // the exception message, for example "exception1_timeout".
                return "exception1_" + e1.getMessage();
            }

            try {

                // Waits for the server's reply. Any status other than 200 becomes "unsuccessful".
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // Line breaks are dropped while joining, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception2_" + e.getMessage();
            } finally {
                // Runs on every path out of this block, after the return value has been computed.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            LinearLayout btn_load_podcast = (LinearLayout) findViewById(R.id.btn_load_podcast);
            // The panel is hidden before any branch runs, so it is gone even when parsing later
            // fails.
            btn_load_podcast.setVisibility(View.GONE);

            // A failed request's markers, such as "exception1_…", get the same dialog.
            if (result.equals("unsuccessful") || result.startsWith("exception")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListePodcastActivity.this);
                builder.setMessage("Problème de connexion avec le serveur");
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            try {

                // A body that is not a JSON object throws JSONException, which is handled by the
                // catch at the end.
                JSONObject jsonResult = new JSONObject(result);

                // Anything other than the string "200" leads to the server-message dialog below.
                if (jsonResult.getString("callResult").equals("200")) {

                    JSONArray jsonPodcasts = jsonResult.getJSONArray("data");

                    // Every parallel array is recreated with the same length. For example, an
                    // empty "data" array gives length-0 arrays, and SetlistPodcast then adds no
                    // rows.
                    podcastUrlList = new String[jsonPodcasts.length()];
                    podcastIdList = new Integer[jsonPodcasts.length()];
                    podcastNameList = new String[jsonPodcasts.length()];
                    podcastDescList = new String[jsonPodcasts.length()];
                    podcastLogoList = new String[jsonPodcasts.length()];

                    for (int i = 0; i < jsonPodcasts.length(); i++) {
                        JSONObject jsonPodcast = jsonPodcasts.getJSONObject(i);
                        // "url" is required: a missing key throws JSONException, so no rows are
                        // built and podcastUrlList is cleared in the catch.
                        podcastUrlList[i] = jsonPodcast.getString("url");

                        // A missing title falls back to a fixed placeholder, and a missing
                        // description falls back to an empty string.
                        if (jsonPodcast.has("titre")) {
                            podcastNameList[i] = jsonPodcast.getString("titre");
                        } else {
                            podcastNameList[i] = "Pas de titre";
                        }
                        if (jsonPodcast.has("description")) {
                            podcastDescList[i] = jsonPodcast.getString("description");
                        } else {
                            podcastDescList[i] = "";
                        }
                        // The logo URL is the base address plus the image path plus the entry's
                        // "logo" value. For example, "a.png" is appended directly after
                        // GET_IMG_PODCAST.
                        podcastLogoList[i] = UrlService.BASE_URL + UrlService.GET_IMG_PODCAST + jsonPodcast.getString("logo");

                        // The id is read as a string and then parsed into an Integer.
                        podcastIdList[i] = Integer.valueOf(jsonPodcast.getString("id"));
                    }
                    //Create dynamic layout
                    SetlistPodcast();
                } else {

                    // Shown when callResult is not "200". If "message" is missing, JSONException
                    // skips the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListePodcastActivity.this);

                    // Pour régler le message de l'alerte
                    builder.setMessage(jsonResult.getString("message"))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // The empty handler is enough, because a positive button dismisses
                                // the dialog on its own.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // Afficher l'alerte
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (JSONException e) {
                // The parse error is only printed. The loading panel is already hidden and no
                // dialog appears.
                e.printStackTrace();
                // No rows were built for this list, so onResume must not walk it.
                podcastUrlList = null;
            }
        }
    }
}
