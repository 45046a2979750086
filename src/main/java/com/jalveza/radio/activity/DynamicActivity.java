/*
 * Shows a list of pages fetched from the server and opens one when its row is tapped. onCreate
 * applies the session colours and starts GetPageDynamiqueService. The task shows a loading panel,
 * POSTs the app uuid, and returns either the response body or a marker string. onPostExecute hides
 * the panel and then does one of three things: shows a connection dialog, shows the server's own
 * message, or inflates one row per page into listePage. Each row opens FicheActivity with that
 * page's title and content. The fields page_name, linear_row_page and pageDrawer are reassigned
 * for every row, so after the loop they hold the last row's views.
 */
package com.jalveza.radio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

public class DynamicActivity extends BaseActivity {

    /**
     * listePage is the container that receives every inflated page row. pageDrawer is overwritten
     * per row and only serves as the click target being wired at that moment.
     */
    LinearLayout listePage, pageDrawer;
    ScrollView scrollpage;
    /**
     * Like page_name below, this is reassigned for each inflated row in onPostExecute.
     */
    RelativeLayout linear_row_page;

    TextView page_name;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_dynamic);

        // session is not declared in this class. Its colour strings must be valid for
        // Color.parseColor, which throws IllegalArgumentException on an unknown format.
        TextView txt_logo_header = super.findViewById(R.id.txt_logo_header);
        txt_logo_header.setText(session.getnomApp());

        ///Pages dynamiques
        listePage = (LinearLayout) findViewById(R.id.listePage);
        scrollpage = (ScrollView) findViewById(R.id.scrollpage);
        // The list and the scroll view around it get the same primary colour, so no strip of a
        // different colour shows around the rows.
        listePage.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        scrollpage.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        // Run Service Get Page Dynamique Here
        new GetPageDynamiqueService().execute();

    }

    @Override
    public void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * The empty body replaces the default behaviour, so the system back button does nothing on
     * this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Left empty: page rows are not list items and handle taps through their own listeners.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }


    /**
     * The result is either the response body or a marker string. onPostExecute reports
     * "unsuccessful" and the exception markers of a failed request.
     */
    public class GetPageDynamiqueService extends AsyncTask<String, Void, String> {
        /**
         * These fields are shared across the three try blocks of doInBackground. The second block
         * assigns conn, and the third block and the finally clause use it.
         */
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the loading panel is visible
            // while the request is in flight. It is hidden again in onPostExecute.
            LinearLayout btn_load_page = (LinearLayout) findViewById(R.id.loadpage);
            btn_load_page.setVisibility(View.VISIBLE);
            btn_load_page.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
            TextView loadPageText = (TextView) findViewById(R.id.loadPageText);
            loadPageText.setTextColor(Color.parseColor(session.getcouleurtext()));
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                // A malformed address ends the task early with the bare marker "exception", which
                // onPostExecute treats as a failure.
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.GET_PAGES);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {

                // openConnection only prepares the request; nothing is sent until the output
                // stream is requested below.
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //send app uuid
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("uuid", getString(R.string.uuid));

                // Produces a form-encoded body such as "uuid=" followed by the encoded string
                // resource, which is then written as the POST body.
                String query = builder.build().getEncodedQuery();

                // Asking for the output stream opens the connection and sends the headers, so the
                // body must be fully written before the response is read.
                OutputStream os = conn.getOutputStream();

                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // Closing the writer also closes the stream beneath it, which finishes the request
                // body.
                writer.close();
                os.close();


                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                conn.disconnect();
                // The marker carries the exception text. For example, a message of "timeout" gives
                // "exception1_timeout", and a null message gives "exception1_null". Both start
                // with "exception", so onPostExecute shows the connection dialog.
                return "exception1_" + e1.getMessage();
            }

            try {

                // Reading the status code waits for the server's reply. An IOException here or
                // while reading the body becomes an "exception2_" marker.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops the line breaks, so the body is joined into one line; JSON
                    // parsing does not depend on those breaks.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {

                    // Any status other than 200 becomes "unsuccessful", which shows the connection
                    // dialog.
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception2_" + e.getMessage();
            } finally {
                // Runs after the return value has been computed, on both the success path and the
                // error path of this block.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            LinearLayout btn_load_page = (LinearLayout) findViewById(R.id.loadpage);
            btn_load_page.setVisibility(View.GONE);
            try {

                // The failure check is by prefix, so "exception", "exception1_…" and
                // "exception2_…" all match. A real body that began with "exception" would also be
                // treated as a failure.
                if (result.equals("unsuccessful") || result.startsWith("exception")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DynamicActivity.this);
                    builder.setMessage("Problème de connexion avec le serveur");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }
                // A body that is not a JSON object throws JSONException. The exception is only
                // printed, and since the loading panel is already hidden, the screen stays empty.
                JSONObject jsonResult = new JSONObject(result);

                if (jsonResult.getString("callResult").equals("200")) {

                    JSONArray jsonPages = jsonResult.getJSONArray("data");

                    // An empty "data" array adds no rows and shows no dialog.
                    for (int i = 0; i < jsonPages.length(); i++) {
                        // Declared final so the click listener captures this row's JSON object
                        // rather than a later one.
                        final JSONObject jsonPAGE = jsonPages.getJSONObject(i);

                        View row_page = getLayoutInflater().inflate(R.layout.row_page, null);


                        page_name = (TextView) row_page.findViewById(R.id.page_name);
                                page_name.setTextColor(Color.parseColor(session.getcouleurtext()));

                        linear_row_page = (RelativeLayout) row_page.findViewById(R.id.linear_row_page);
                        linear_row_page.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
                        pageDrawer = (LinearLayout) row_page.findViewById(R.id.pageDrawer);


                        page_name.setText(jsonPAGE.getString("titre"));

                        // Clic sur une fiche pour l'ouvrir
                        pageDrawer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent page = new Intent(getApplicationContext(), FicheActivity.class);
                                try {
                                    // Both keys come from FicheActivity. If "contenu" is missing,
                                    // the title extra is already set, the exception is only
                                    // printed, and FicheActivity starts with a null content extra.
                                    page.putExtra(FicheActivity.EXTRA_PAGE_NAME, jsonPAGE.getString("titre"));
                                    page.putExtra(FicheActivity.EXTRA_PAGE_CONTENT, jsonPAGE.getString("contenu"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(page);
                            }
                        });
                        // Inserting at index i keeps the rows in the server's order. For example,
                        // entry 0 goes to the top and entry 1 goes beneath it.
                        listePage.addView(row_page, i);
                    }

                } else {

                    // This branch is taken when callResult is anything but "200". It uses the
                    // framework AlertDialog, whereas the failure branch above uses the support
                    // one.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(DynamicActivity.this);

                    // Pour régler le message de l'alerte
                    builder.setMessage(jsonResult.getString("message"))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // The empty handler is enough because a positive button dismisses
                                // the dialog by itself.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // Afficher l'alerte
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


}
