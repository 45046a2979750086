/*
 * Contact form screen built on BaseActivity. onCreate installs the layout through the base drawer
 * frame, then colors the form from session. sendMessageClick starts SendMailService, which shows a
 * loading panel and posts the session email with the subject and body fields to the mail endpoint
 * on a background thread. It then hides the panel and shows a dialog for success, for the server's
 * message or for a connection failure. The display is kept on while the screen exists, and the
 * flag is cleared in onDestroy.
 */
package com.jalveza.radio.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity {

    EditText objet, message;
    Button sendMessage;
    TextView txtobjet, txtMessage;
    LinearLayout linearcontact2, linear_contact, bgcontact;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // empêcher la mise en veille de l'écran
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This is BaseActivity's override, which creates session. Every session read below depends
        // on this call coming first.
        setContentView(R.layout.activity_contact);

        // Shows the name already in session, which may be empty or stale until the base request
        // stores a new one; the base task rewrites this text only when isDownloadable is true.
        TextView txt_logo_header = (TextView) super.findViewById(R.id.txt_logo_header);
        txt_logo_header.setText(session.getnomApp());


        objet = (EditText) findViewById(R.id.objet);
        message = (EditText) findViewById(R.id.message);
        sendMessage = (Button) findViewById(R.id.sendMessage);
        txtobjet = (TextView) findViewById(R.id.txtobjet);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        linearcontact2 = (LinearLayout) findViewById(R.id.linearcontact2);
        linear_contact = (LinearLayout) findViewById(R.id.linear_contact);
        bgcontact = (LinearLayout) findViewById(R.id.bgcontact);


        linearcontact2.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
        linear_contact.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        bgcontact.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        sendMessage.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        sendMessage.setTextColor(Color.parseColor(session.getcouleurtext()));

        txtobjet.setTextColor(Color.parseColor(session.getcouleurtext()));

        txtMessage.setTextColor(Color.parseColor(session.getcouleurtext()));

    }

    /**
     * An empty body that only meets the abstract requirement of BaseActivity.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }


    /**
     * Each call starts its own task, built fresh because an AsyncTask instance can run only once.
     */
    public void sendMessageClick(View view) {

        SendMailService sendMailService = new SendMailService();
        sendMailService.execute();
    }



    @Override
    public void onDestroy() {
        // Clears the keep-screen-on flag set in onCreate before the base teardown runs.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        super.onDestroy();

    }


    /**
     * An empty override without a super call, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {



    }


    // classe d'envoi du message de contact en tâche de fond
    public class SendMailService extends AsyncTask<String, Void, String> {
        URL url = null;
        HttpURLConnection conn;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loading panel is visible and
            // colored before the request starts.
            LinearLayout loadContact = (LinearLayout) findViewById(R.id.loadContact);
            loadContact.setVisibility(View.VISIBLE);
            loadContact.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

            TextView loadContactText = (TextView) findViewById(R.id.loadContactText);
            loadContactText.setTextColor(Color.parseColor(session.getcouleurtext()));

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                url = new URL(UrlService.BASE_URL + UrlService.GET_WS + UrlService.SEND_MAIL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // passer les paramètres à envoyer dans le formulaire
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("email", session.getemail())
                        .appendQueryParameter("object", String.valueOf(objet.getText()))
                        .appendQueryParameter("content", String.valueOf(message.getText()));
                // Gives a form body with the keys email, object and content in that order. For
                // example, a subject "Hi there" is sent as object=Hi%20there.
                String query = builder.build().getEncodedQuery();


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                conn.disconnect();
                return "exception1_" + e1.getMessage();
            }

            try {

                int response_code = conn.getResponseCode();

                // Only HTTP 200 bodies are read; any other status becomes "unsuccessful", which
                // the UI treats as a connection problem.
                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {

                        result.append(line);
                    }

                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception2_" + e.getMessage();
            } finally {
                conn.disconnect();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            // The panel is hidden before any branch runs, so it disappears on every path,
            // including a JSON parse failure.
            LinearLayout loadContact = (LinearLayout) findViewById(R.id.loadContact);
            loadContact.setVisibility(View.GONE);

            try {
                // A non-200 status ("unsuccessful") and a failed request (the exception texts) get
                // this dialog.
                if (result.equals("unsuccessful") || result.startsWith("exception")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
                    builder.setMessage("Problème de connexion avec le serveur");
                    AlertDialog a = builder.create();
                    a.show();

                } else {
                    JSONObject jObj = new JSONObject(result);
                    String callResult = jObj.getString("callResult");

                    // callResult is compared as the string "200".
                    if (callResult.equals("200")) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ContactActivity.this);
                        builder.setMessage("Message envoyé avec succès")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Pressing OK after a successful send clears both fields
                                        // so the form is ready for a new message.
                                        message.setText("");
                                        objet.setText("");

                                        // Focusable in touch mode must be set for requestFocus to
                                        // move the cursor back to the subject field while the user
                                        // is touching the screen.
                                        objet.setFocusableInTouchMode(true);
                                        objet.requestFocus();
                                    }
                                });
                        android.app.AlertDialog a = builder.create();
                        a.show();
                    }

                    else {

                        // Any other callResult shows the server's message, and its OK button only
                        // dismisses the dialog.
                        String message = jObj.getString("message");

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ContactActivity.this);
                        builder.setMessage(message)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        android.app.AlertDialog a = builder.create();
                        a.show();


                    }

                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or lacks callResult or message, ends here after
                // the panel is hidden, with no dialog shown.
                e.printStackTrace();

            }

        }
    }


}
