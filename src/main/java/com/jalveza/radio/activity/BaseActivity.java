/*
 * Base screen that wraps each subclass's layout in a shared drawer frame, colors the drawer header
 * from values held in Session, and wires four drawer entries to their screens. Subclasses call
 * setContentView with their own layout. That override inflates activity_base, puts the subclass
 * layout into its activity_content container, sets the drawer listeners and, when online, starts
 * GetAppByUuidService. That task posts the app uuid to the server, then on the UI thread stores
 * the name and email in session, recolors the base views and loads the menu icons with Picasso. On
 * server-side errors it shows a dialog whose OK button opens SplashActivity. mSlideState is
 * written by the drawer callbacks and read by the menu click.
 */
package com.jalveza.radio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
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

public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    Toolbar toolbar;
    LinearLayout linear_navheaderbase;

    /**
     * Found by id only after a successful server reply; it then gets the secondary color at 85%
     * opacity.
     */
    LinearLayout linearBaseTransp;

    // to know the side slider is enabled or disabled
    boolean mSlideState = false;

    NavigationView navigationView;
    View navHeader;


   FrameLayout activityContainer;

    /**
     * Found by id either in setContentView (the drawer entries) or in
     * GetAppByUuidService.onPostExecute (the base panels), so the latter stay null until a
     * successful reply arrives.
     */
    LinearLayout li_logo,linearBase1,linearBase2,radioD,podcastD,contactD,DynamicD,linearBase3,linearbase4,linearbase5;
    /**
     * Created in setContentView, so it is null until a subclass has called setContentView;
     * ContactActivity relies on this order before it reads any colors.
     */
    Session session;

    ImageView img_menu_page,img_menu_radio,img_menu_podcast,img_menu_contact;

    private DrawerLayout fullLayout;

    TextView menuradios,menucontacts,menupage,menupodcasts,txt_logo_header;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Every concrete subclass must implement this; ContactActivity gives an empty body.
     */
    protected abstract void onListItemClick(final ListView l, final View v, final int position, final long id);
    protected boolean useDrawerToggle() { return false; } // Override when wanting to use a drawer toggle with the drawer


    // Override when dont wanting to use a toolbar with the drawer
    protected boolean useToolbar() {
        return true;
    }

    /**
     * The order matters. The drawer frame is inflated first, the subclass layout is added inside
     * its activity_content container, and only then does super.setContentView install the frame,
     * so later findViewById calls see views from both layouts. All drawer entries live in the
     * navigation header, which is why they are looked up on navHeader rather than on the activity.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setContentView(@LayoutRes int layoutResID) {

        // The null parent means the frame becomes the root content view itself; attachToRoot is
        // false because there is no parent to attach to.
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null,false);

        // get the ids inside the drawer layout
        navigationView = (NavigationView) fullLayout.findViewById(R.id.navigationView);
        activityContainer = (FrameLayout) fullLayout.findViewById(R.id.activity_content);


        // Index 0 is the single header layout of the NavigationView, which holds the custom menu
        // rows and icons.
        navHeader=navigationView.getHeaderView(0);

        // attachToRoot true adds the subclass views as children of activityContainer, so they
        // appear inside the drawer frame.
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(fullLayout);



        // Runs before session exists but needs only navigationView and fullLayout, both assigned
        // above.
        setUpNavView();


        session = new Session(getApplicationContext());


        txt_logo_header = (TextView) findViewById(R.id.txt_logo_header);



        img_menu_page = (ImageView) navHeader.findViewById(R.id.img_menu_page);

        img_menu_radio = (ImageView) navHeader.findViewById(R.id.img_menu_radio);

        img_menu_podcast = (ImageView) navHeader.findViewById(R.id.img_menu_podcast);

        img_menu_contact = (ImageView) navHeader.findViewById(R.id.img_menu_contact);



        linear_navheaderbase=(LinearLayout) navHeader.findViewById(R.id.linear_navheaderbase);
        menuradios=(TextView) navHeader.findViewById(R.id.menuradios);
        // Color.parseColor accepts strings such as "#RRGGBB". A stored value it cannot parse
        // throws IllegalArgumentException here, before any click listener below is set.
        menuradios.setTextColor(Color.parseColor(session.getcouleurtext()));


        menucontacts=(TextView) navHeader.findViewById(R.id.menucontacts);
        menucontacts.setTextColor(Color.parseColor(session.getcouleurtext()));


        menupage=(TextView) navHeader.findViewById(R.id.menupage);
        menupage.setTextColor(Color.parseColor(session.getcouleurtext()));


        menupodcasts=(TextView) navHeader.findViewById(R.id.menupodcasts);
        menupodcasts.setTextColor(Color.parseColor(session.getcouleurtext()));


        // The header background takes the primary color, and its labels above take the text color.
        linear_navheaderbase.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

        radioD = (LinearLayout) navHeader.findViewById(R.id.radioDrawer);

        contactD = (LinearLayout) navHeader.findViewById(R.id.contactDrawer);

        DynamicD = (LinearLayout) navHeader.findViewById(R.id.DynamicDrawer);

        podcastD = (LinearLayout) navHeader.findViewById(R.id.podcastDrawer);


        // get the left drawer element
        LinearLayout li_menudrawer = (LinearLayout) fullLayout.findViewById(R.id.li_menudrawer);

        // The drawer's opening and closing keep mSlideState in step through onDrawerOpened and
        // onDrawerClosed.
        fullLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                BaseActivity.this.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                BaseActivity.this.onDrawerClosed(drawerView);
            }
        });

        // Opens or closes the left drawer based on mSlideState.
        li_menudrawer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // mSlideState mirrors the drawer because onDrawerOpened and onDrawerClosed set it.
                // For example, after a swipe opens the drawer it is true, so the next tap closes
                // the drawer.
                if (mSlideState) {
                    fullLayout.closeDrawer(Gravity.LEFT);


                } else {
                    fullLayout.openDrawer(Gravity.LEFT);
                }
            }

        });





        // Each of the four drawer entries starts its screen with a fresh Intent. The current
        // screen is not finished, so it stays beneath on the back stack.
        radioD.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ListeRadioActivity.class);
                startActivity(i);
            }

        });


        DynamicD.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), DynamicActivity.class);
                startActivity(i);
            }

        });


        podcastD.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ListePodcastActivity.class);
                startActivity(i);
            }

        });


        contactD.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ContactActivity.class);
                startActivity(i);
            }

        });



        // When offline, the pasConnexion panel is shown and no request is made. The base panels
        // then keep their layout colors and the menu icons stay as defined in the layout.
        DetectConnection dc=new DetectConnection(getApplicationContext());
        boolean etatconnection=dc.isConnectingToInternet();
        if(!etatconnection)
        {
            LinearLayout pasConnexion=(LinearLayout) findViewById(R.id.pasConnexion);
            pasConnexion.setVisibility(View.VISIBLE);
        }else
        {
            // Each setContentView call starts its own request, so every screen built on this base
            // fetches the app settings again.
            GetAppByUuidService getAppByUuidService =new GetAppByUuidService();
            getAppByUuidService.execute();
        }



    }


    /**
     * Called from the drawer listener set in setContentView; the menu click reads the flag.
     */
    public void onDrawerClosed (View drawerView){
        mSlideState = false;
    }
    public void onDrawerOpened (View drawerView){
        mSlideState = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Only touches that no view consumed reach here. Such a touch hides the soft keyboard if a
     * view has focus, and the method always reports the event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * With useDrawerToggle true, an ActionBarDrawerToggle ties the toolbar's hamburger icon to the
     * drawer. Otherwise, if a toolbar is used and an action bar exists, only the up arrow is
     * shown.
     */
    protected void setUpNavView() {
        navigationView.setNavigationItemSelectedListener(this);

        if (useDrawerToggle()) { // use the hamburger menu
            drawerToggle = new ActionBarDrawerToggle(this, fullLayout, toolbar,
                    R.string.openDrawer, R.string.closeDrawer);

            // This runs before setContentView adds its own listener with addDrawerListener, so
            // both the toggle and the mSlideState listener receive drawer events.
            fullLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        } else if (useToolbar() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    /**
     * Closes the drawer, then hands the item to onOptionsItemSelected so that subclasses handle
     * menu items in one place.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        fullLayout.closeDrawer(GravityCompat.START);
        return onOptionsItemSelected(menuItem);
    }



    /**
     * Starts a new instance of the runtime class (the concrete subclass), which reruns
     * setContentView and so repeats the connection check and server request; the current instance
     * is not finished.
     */
    public void Refresh_base_Click(View view)
    {
        Intent i = new Intent(getApplicationContext(), getClass());
        startActivity(i);


    }

    /**
     * Signals its outcome through the returned string. That string is the JSON body on HTTP 200,
     * "unsuccessful" for other statuses, "exception" for a bad URL, and "exception1_" or
     * "exception2_" followed by the error message for I/O failures while sending or reading.
     */
    public class GetAppByUuidService extends AsyncTask<String, Void, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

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

                // passer les paramètres à envoyer dans le formulaire
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("uuid", getString(R.string.uuid));

                // Produces a form-encoded body of the form uuid=<value>, written below as the POST
                // payload in UTF-8.
                String query = builder.build().getEncodedQuery();


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Getting the output stream has already connected, and HttpURLConnection ignores
                // connect on an open connection, so this adds no step.
                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                conn.disconnect();
                return "exception1_" + e1.getMessage();
            }

            try {

                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line reply is joined into one string;
                    // this is harmless for JSON.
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
                // Runs after the return value is computed, so the connection is closed on the
                // success, non-200 and I/O-error paths alike.
                conn.disconnect();
            }


        }

        /**
         * Runs on the UI thread. Results starting with "exception" are not JSON, so new JSONObject
         * throws and the catch below only prints the trace, with no dialog shown.
         */
        @Override
        protected void onPostExecute(String result) {


            try {
                if (result.equals("unsuccessful")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setMessage("Problème de connexion avec le serveur");
                    AlertDialog a = builder.create();
                    // A screen that has finished meanwhile has no window to show it on.
                    if (!isFinishing())
                        a.show();

                }

                else {
                    JSONObject jObj = new JSONObject(result);
                    String callResult = jObj.getString("callResult");
                    // callResult is compared as the string "200", not as a number.
                    if(callResult.equals("200")) {

                        JSONArray jArray = jObj.getJSONArray("data");
                        // Only the first element of data is used, and an empty array throws
                        // JSONException, which skips everything below.
                        JSONObject app = jArray.getJSONObject(0);
                        // getBoolean and getString throw JSONException when their key is missing.
                        // Because this key is read before nom and email, its absence leaves
                        // session unchanged.
                        Boolean isDownloadable=app.getBoolean("isDonwloadable");
                        String nom=app.getString("nom");
                        session.setnomApp(nom);

                        String email=app.getString("email_client");
                        session.setemail(email);




                        // These panels are recolored on every reply with callResult 200, whatever
                        // isDownloadable says, and the colors come from session values, not from
                        // this reply.
                        linearBase1=(LinearLayout) findViewById(R.id.linearBase1);
                        linearBase1.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

                        linearBase2=(LinearLayout) findViewById(R.id.linearBase2);
                        linearBase2.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

                        li_logo=(LinearLayout) findViewById(R.id.li_logo);
                        li_logo.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

                        linearBase3=(LinearLayout) findViewById(R.id.linearBase3);
                        linearBase3.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

                        linearbase4=(LinearLayout) findViewById(R.id.linearbase4);
                        linearbase4.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));

                        linearbase5=(LinearLayout) findViewById(R.id.linearbase5);
                        linearbase5.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));



                       // Reassigns the field set in setContentView with a lookup through the
                       // activity, which returns the same drawer view.
                       navigationView=(NavigationView) findViewById(R.id.navigationView);
                        navigationView.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));


                        txt_logo_header.setTextColor(Color.parseColor(session.getcouleurtext()));


                        linearBaseTransp=(LinearLayout) findViewById(R.id.linearBaseTransp);
                        linearBaseTransp.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));

                        linearBaseTransp.setAlpha(0.85f);

                        // Only when isDownloadable is true are the link, the header text and the
                        // icons applied. Otherwise a dialog sends the user to SplashActivity.
                        if(isDownloadable)
                        {

                            if(app.has("linkAndroid")) {

                                String linkAndroid=app.getString("linkAndroid");
                                session.setlinkAndroid(linkAndroid);
                            }
                            else{
                                // A missing linkAndroid is stored as an empty string, so it
                                // replaces any earlier link.
                                session.setlinkAndroid("");
                            }

                            if(app.has("nom")) {
                                txt_logo_header.setText(session.getnomApp());
                            }
                            else{
                                txt_logo_header.setText("APP");
                            }



                            // Each icon key is optional. When one is absent its session entries
                            // keep their previous values and the image keeps its layout drawable.
                            if(app.has("iconeRadio")) {
                                String iconeRadio = app.getString("iconeRadio");
                                session.seticoneRadio(iconeRadio);

                                // The icon URL is BASE_URL + GET_IMG_ICONE + the file name from
                                // the reply. For example, a name "a.png" gives a URL ending in
                                // GET_IMG_ICONE followed by "a.png", and the placeholder shows
                                // until Picasso finishes loading.
                                String lieniconeRadio = UrlService.BASE_URL+UrlService.GET_IMG_ICONE+session.geticoneRadio();
                                session.setlieniconeRadio(lieniconeRadio);
                                Picasso.get().load(session.getlieniconeRadio()).placeholder(R.drawable.radio_rose).into(img_menu_radio);

                            }


                            if(app.has("iconePage")) {

                                String iconePage=app.getString("iconePage");
                                session.seticonePage(iconePage);
                                String lieniconePage = UrlService.BASE_URL+UrlService.GET_IMG_ICONE+session.geticonePage();
                                session.setlieniconePage(lieniconePage);
                                Picasso.get().load(session.getlieniconePage()).placeholder(R.drawable.ic_settings).into(img_menu_page);

                            }


                            if(app.has("iconePodcast")) {

                                String iconePodcast=app.getString("iconePodcast");
                                session.seticonePodcast(iconePodcast);
                                String lieniconePodcast = UrlService.BASE_URL+UrlService.GET_IMG_ICONE+session.geticonePodcast();
                                session.setlieniconePodcast(lieniconePodcast);
                                Picasso.get().load(session.getlieniconePodcast()).placeholder(R.drawable.bande).into(img_menu_podcast);

                            }

                            if(app.has("iconeContact")) {

                                String iconeContact=app.getString("iconeContact");
                                session.seticoneContact(iconeContact);
                                String lieniconeContact = UrlService.BASE_URL+UrlService.GET_IMG_ICONE+session.geticoneContact();
                                session.setlieniconeContact(lieniconeContact);
                                Picasso.get().load(session.getlieniconeContact()).placeholder(R.drawable.contact).into(img_menu_contact);

                            }








                        }
                        else {


                            // The dialog's OK button starts SplashActivity without finishing this
                            // screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder (BaseActivity.this);
                            builder.setMessage("Quelques paramètres ne sont pas bien configurés").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                                    startActivity(i);

                                }
                            });

                            AlertDialog a = builder.create();
                            if (!isFinishing())
                                a.show();


                        }

                    }
                    else {
                        // Any callResult other than "200" shows the server's message, and its OK
                        // button also opens SplashActivity.
                        String message=jObj.getString("message");

                        AlertDialog.Builder builder = new AlertDialog.Builder (BaseActivity.this);
                        builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                                startActivity(i);

                            }
                        });

                        AlertDialog a = builder.create();
                        if (!isFinishing())
                            a.show();



                    }

                }
            }


            catch (JSONException e)
            {
                e.printStackTrace();

            }


        }
    }



    /**
     * An empty override without a super call, so the back key does nothing on screens built on
     * this base.
     */
    @Override
    public void onBackPressed() {



    }





}
