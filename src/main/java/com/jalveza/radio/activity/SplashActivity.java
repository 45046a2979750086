/*
 * Shows a splash screen that opens the radio list after three seconds when the device is online,
 * and otherwise shows a no-connection panel. Alongside the timer it starts two background HTTP
 * POSTs. One fetches this app's colour scheme by the uuid string resource and stores five colours
 * in Session. The other registers the Firebase messaging token with the server. Both tasks build a
 * form-encoded body, read a 200 response as one string, and pass that string or a sentinel to
 * onPostExecute on the UI thread.
 */
package com.jalveza.radio.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalveza.radio.R;
import com.jalveza.radio.entite.DetectConnection;
import com.jalveza.radio.entite.Session;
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

/**
 * Back navigation is disabled, and the screen is kept on until the activity is destroyed.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Set in onCreate and may be null; a null token is neither stored nor sent.
     */
    String token;
    /**
     * Created at the start of onCreate, before either task runs, because both tasks and the colour
     * callback read or write through it.
     */
    Session session;
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during the splash; onDestroy clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        session = new Session(getApplicationContext());
        DetectConnection connection = new DetectConnection(getApplicationContext());
        // The colour request starts before the connectivity check and runs regardless of its
        // outcome. The 3000 ms timer does not wait for it, so the list can open before the colours
        // are stored.
        new GetCouleurByUuidService().execute();
        // When offline, no timer is started, so the panel stays until the user triggers
        // Refresh_splash_Click.
        if (!connection.isConnectingToInternet()) {
            LinearLayout pasConnexion = findViewById(R.id.pasConnexion);
            pasConnexion.setVisibility(View.VISIBLE);
        } else {
            // The delay runs on a plain thread so the UI thread stays free. After 3000 ms the
            // radio list is started and the splash finishes, so it leaves the back stack.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        Intent intent = new Intent(getApplicationContext(), ListeRadioActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
        // getToken can return null when no token exists yet.
        token= FirebaseInstanceId.getInstance().getToken();
        if(token!=null){
            // The token must be committed before execute, because doInBackground reads it back
            // from Session rather than from the field.
            session.setFirebaseToken(token);
            new SendFirebaseTokenService().execute();
        }

    }
    @Override
    public void onDestroy() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    /**
     * Starts a new SplashActivity, which repeats the connectivity check, the colour fetch and the
     * token upload; this instance is not finished.
     */
    public void Refresh_splash_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        startActivity(intent);
    }
    /**
     * doInBackground returns the raw body on HTTP 200 and "unsuccessful" for any other status. It
     * returns a string starting with "exception" when the URL is malformed or I/O fails.
     */
    public class GetCouleurByUuidService extends AsyncTask<String, Void, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... arg0) {
            try {
                // The endpoint is the concatenation of three UrlService constants.
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.GET_APP);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is the single URL-encoded form field uuid, for example "uuid=abc" when
                // the resource holds abc.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("uuid",getString(R.string.uuid));
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // Closing the writer sends the whole body; it must be complete before
                // getResponseCode is called below.
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e1) {
                e1.printStackTrace();
                conn.disconnect();
                return "exception1_"+e1.getMessage();
            }
            try {
                // Only a 200 status reads the body; a status such as 404 or 500 yields
                // "unsuccessful".
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined without them,
                    // which still parses as JSON.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return(result.toString());
                } else {
                    return("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "exception2_"+e.getMessage();
            } finally {
                // Runs on every return from this try, so the connection is released whether the
                // status is 200 or not.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only this sentinel shows a dialog. Exception strings are not JSON, so the parse
                // below throws, the catch only prints a stack trace, and the stored colours keep
                // their previous values.
                if(result.equals("unsuccessful")){
                    AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(SplashActivity.this);
                    alertDialogBuilder2.setMessage("Problème de connexion avec le serveur");
                    AlertDialog alertDialog2 = alertDialogBuilder2.create();
                    // A screen that has finished meanwhile has no window to show it on.
                    if (!isFinishing())
                        alertDialog2.show();
                }
                else {
                    final JSONObject obj=new JSONObject(result);
                    String callresult=obj.getString("callResult");
                    if (callresult.equals("200")) {
                        JSONArray artistdata = obj.getJSONArray("data");
                        // Only the first record is used. An empty array throws here, before any
                        // colour is written.
                        JSONObject artist=artistdata.getJSONObject(0);
                // Each of the five colours falls back to a fixed default when its key is absent.
                // After a callResult of "200", all five keys hold a non-empty value.
                if(artist.has("couleurprincipale")){
                String couleurprincipale=artist.getString("couleurprincipale");
                session.setcouleurprincipale(couleurprincipale);
                }
                else {
                    session.setcouleurprincipale("#1a1825");
                }
                        if(artist.has("couleursecondaire")){
                            String couleursecondaire=artist.getString("couleursecondaire");
                            session.setcouleursecondaire(couleursecondaire);
                        }
                        else {
                            session.setcouleursecondaire("#CC8e2de2");
                        }
                        if(artist.has("couleurtext")){
                            String couleurtext=artist.getString("couleurtext");
                            session.setcouleurtext(couleurtext);
                        }
                        else {
                            session.setcouleurtext("#ffffff");
                        }
                        if(artist.has("couleurlistingprimaire")){
                            String couleurlistingprimaire=artist.getString("couleurlistingprimaire");
                            session.setcouleurlistingprimaire(couleurlistingprimaire);
                        }
                        else {
                            session.setcouleurlistingprimaire("#343342");
                        }
                        if(artist.has("couleurlistingsecondaire")){
                            String couleurlistingsecondaire=artist.getString("couleurlistingsecondaire");
                            session.setcouleurlistingsecondaire(couleurlistingsecondaire);
                        }
                        else {
                            session.setcouleurlistingsecondaire("#262631");
                        }

                    } else {
                        // Any other callResult shows the server's message. If "message" is
                        // missing, getString throws and no dialog appears. Ok opens a fresh
                        // splash.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                        alertDialogBuilder
                                .setMessage(obj.getString("message"))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                        startActivity(intent);

                                    }
                                });
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        if (!isFinishing())
                            alertDialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the token stored in Session together with the device type, package name and app
     * uuid, using the same request and sentinel scheme as the colour task.
     */
    public class SendFirebaseTokenService extends AsyncTask<String, Void, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... arg0) {
            try {
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.ADD_TOKEN);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The token comes from Session, committed in onCreate just before this task was
                // executed.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token",session.getFirebaseToken())
                        .appendQueryParameter("device_type","Android")
                        .appendQueryParameter("packagename",getApplicationContext().getPackageName())
                        .appendQueryParameter("uuidapp",getString(R.string.uuid));

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e1) {
                e1.printStackTrace();
                conn.disconnect();
                return "exception1_"+e1.getMessage();
            }
            try {
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return(result.toString());
                } else {
                    return("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "exception2_"+e.getMessage();
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Mirrors the colour task: a non-200 status shows the same connection-error dialog.
            if(result.equals("unsuccessful")){
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(SplashActivity.this);
                alertDialogBuilder2.setMessage("Problème de connexion avec le serveur");
                AlertDialog alertDialog2 = alertDialogBuilder2.create();
                if (!isFinishing())
                    alertDialog2.show();
            }
            else {
                try {
                    // A non-JSON result, such as the exception strings, or a body without
                    // callResult only prints a stack trace.
                    final JSONObject obj=new JSONObject(result);
                    String callresult=obj.getString("callResult");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaving out super makes back presses do nothing, so the splash can only be left by its own
     * navigation.
     */
    @Override
    public void onBackPressed() {
  }
}
