/*
 * Displays one page that was chosen in DynamicActivity. The title and the HTML body arrive as
 * intent extras. Background and text colours come from a Session built here, because this class
 * extends AppCompatActivity rather than BaseActivity. The content is wrapped in a minimal HTML
 * document and loaded into a WebView. Back navigation is disabled, so the return row is the only
 * way out; it starts a fresh DynamicActivity and finishes this one.
 */
package com.jalveza.radio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveza.radio.R;
import com.jalveza.radio.entite.Session;

public class FicheActivity extends AppCompatActivity {

    /**
     * These keys are shared with DynamicActivity, which puts the extras under them; both sides
     * must use the same constants.
     */
    public static final String EXTRA_PAGE_NAME = "page_name";
    public static final String EXTRA_PAGE_CONTENT = "page_content";

    Session session;

    LinearLayout linear_fiche;
    LinearLayout linearfiche1, linearfiche2 , linearfiche3 , linearfiche4;
    LinearLayout li_retour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_fiche);
        // The Session must exist before any of the colour calls below. It is created from the
        // application context, not the activity.
        session = new Session(getApplicationContext());

        TextView fiche_name = (TextView) findViewById(R.id.txt_fiche);

        ///Pages dynamiques
        linear_fiche = (LinearLayout) findViewById(R.id.linear_fiche);
        linearfiche1 = (LinearLayout) findViewById(R.id.linearfiche1);
        linearfiche2 = (LinearLayout) findViewById(R.id.linearfiche2);
        linearfiche3= (LinearLayout) findViewById(R.id.linearfiche3);
        linearfiche4= (LinearLayout) findViewById(R.id.linearfiche4);
        li_retour = (LinearLayout) findViewById(R.id.li_retour);

        linear_fiche.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        linearfiche1.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        linearfiche2.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        linearfiche3.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
        // All five containers get the primary colour, so the page area shows a single background.
        linearfiche4.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and setText(null) shows an empty
        // title.
        String nom_fiche = intent.getStringExtra(EXTRA_PAGE_NAME);
        fiche_name.setText(nom_fiche);
        fiche_name.setTextColor(Color.parseColor(session.getcouleurtext()));

        String contenu_fiche = intent.getStringExtra(EXTRA_PAGE_CONTENT);


        // String concatenation turns a null content into the text "null". For example, a missing
        // extra renders a body containing the word null.
        String html = "<!DOCTYPE html><html><head></head><body>" + contenu_fiche + "</body></html>";
        WebView webview = (WebView) findViewById(R.id.content_view);

        // Given as plain data, not URL-encoded: a '#' or '%' in the content stays as written.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // This row is the only exit from the page, because onBackPressed is overridden to do
        // nothing.
        li_retour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Starts a new DynamicActivity, so the page list is fetched again, and leaves this
                // page.
                Intent backpageoverview = new Intent(getApplicationContext(), DynamicActivity.class);
                // This starts a new DynamicActivity rather than returning to an earlier one.
                startActivity(backpageoverview);
                // Finishing here removes the page from the back stack, so the new list screen sits
                // directly where the page was.
                finish();

            }

        });

    }

    @Override
    public void onDestroy() {
        // Undoes the keep-screen-on flag set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * The empty override disables the system back button on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
