/*
 * Plays one entry of a podcast list, picked by the index in the launching intent, from the static
 * arrays held by ListePodcastActivity, and adds volume, share and Bluetooth pairing panels.
 * onCreate colours the views from the Session and reads the extras in Initialise. When a
 * connection is detected, it also wires the player buttons, the volume bar and the Bluetooth
 * switch; PlayOnLoad runs in either case. Streams are prepared off the main thread by the Player
 * task. The shared static MediaPlayer and podPlayID in ListePodcastActivity record what is playing
 * across openings of this screen, and the playRequests counter lets only the latest Player take
 * over that shared player.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Screen state is split between instance fields and static fields (NumeroPodcast here, the player
 * and podcast arrays in ListePodcastActivity), so a second instance of this screen changes what
 * the first one reads.
 */
public class PodcastPlayerActivity extends AppCompatActivity {
		
	//################################################
	// Declaration
	//################################################
	
	  ImageView play_Podcast,stop_Podcast,pause_Podcast,image_artiste_podcast
			  ,prev_Podcast,next_Podcast,volminpod,volmaxpod
	  			,imgBt;
		
	  TextView nom_artiste_podcast,title_sound_podcast,podcastName,fermerBt,btName;
	  		
	  Button partagerPodcast,searchBtDevice;
	  
	  Switch SwitchBluetoothPodcast;
	  
	  LinearLayout bg_podcastImg, BlueToothView,playerPodcast;
	  // Picasso holds a Target only weakly: this keeps the background's latest one until loaded.
	  Target bgTarget;
	  
	  ListView listBtView,listNewBtView;
	    	
	  Session session;
	    
	    /**
	     * Starts as the URL extra, but PlayOnLoad, play, previous and next overwrite it with the
	     * podcastUrlList entry at the current index; Refresh_playPod_Click passes it on.
	     */
	    @SuppressLint("SetTextI18n")
	    String UrlPodcast="";
	    
	    /**
	     * Only the value "1" changes anything: SetPodcast then shows pause instead of play and
	     * sets media_podcast_isSet at the current index to 1.
	     */
	    @SuppressLint("SetTextI18n")
	    String EtatPodcast="";
	    	    
	    /**
	     * All three extras are read with getStringExtra, so the number must be sent as the decimal
	     * text of an index into the podcast arrays.
	     */
	    public static final String
	    
	    EXTRA_URL_PODCAST  = "urlPodcast",
	    EXTRA_ETAT_PODCAST       = "etatPodcast",
	    EXTRA_NUMERO_PODCAST       = "numeroPodcast";
	    /**
	     * Index shared by podcastUrlList, podcastNameList and podcastLogoList. It is static, so
	     * opening another instance overwrites it for every instance; previous and next wrap it
	     * around the array length.
	     */
	    public static Integer NumeroPodcast;
	    
	    //################################################
	    // volum control
	    //################################################
	    
	    private SeekBar volumeSeekbarPodcast = null;
	    /**
	     * Assigned only in initControlsPodcast, which runs only when a connection was detected at
	     * creation.
	     */
	    private AudioManager audioManager = null;  
	    
	    //################################################
	    //play control
	    //################################################	    
	    
		boolean mediaIsPlay=false;
		// Each Player, stop and pause is a new request; a Player plays only if it is still the
		// latest.
		int playRequests = 0;
		/**
		 * Null on a device without Bluetooth; SetBluetooth then hides the switch and attaches no
		 * listener to it.
		 */
		private BluetoothAdapter BA;
		private Set<BluetoothDevice>pairedDevices;
		
		
		//################################################
		//bt
		//################################################	
		
		boolean receiverRegistered = false;
		final ArrayList<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();
		/**
		 * Unlike bondedDevices, this list is only appended to, by the receiver, so devices from
		 * earlier scans stay listed.
		 */
		final  ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
		
		/**
		 * Raw lists of display names that back the ArrayAdapter<String> of each ListView.
		 */
		ArrayList listOldBt = new ArrayList();
		ArrayList listNewBt = new ArrayList();
		
	//################################################
	// Oncreate
	//################################################
		
		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		protected void onCreate(Bundle savedInstanceState) {
			
				super.onCreate(savedInstanceState);
				// Keeps the display awake while this screen is shown; onDestroy clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// The hardware volume keys then drive the music stream, which is the stream Player
				// sets and the seek bar controls.
				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				setContentView(R.layout.activity_podcast_player);
				
				// Session colours are parsed by Color.parseColor, which throws
				// IllegalArgumentException on text it cannot read, such as anything not in a form
				// like "#RRGGBB".
				session = new Session(getApplicationContext());
				
			 	LinearLayout linear_podcast_player = (LinearLayout) findViewById(R.id.linear_podcast_player);
			 	LinearLayout inclinepod = (LinearLayout) findViewById(R.id.inclinepod);
			 	// setBackgroundTintList needs API 21, hence the LOLLIPOP requirement on onCreate.
			 	inclinepod.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleurprincipale())));
			 	linear_podcast_player.setBackgroundColor(Color.parseColor(session.getcouleurprincipale()));
			 	
			 	LinearLayout LinearPodcastPlayerTransp = (LinearLayout) findViewById(R.id.linearPodcastPlayerTransp);
			 	LinearPodcastPlayerTransp.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
			 	// At 0.85 alpha, the background image behind these panels stays partly visible.
			 	LinearPodcastPlayerTransp.setAlpha(0.85f);
			 	
			 	LinearLayout LinearPodcastPlayerTransp2 = (LinearLayout) findViewById(R.id.linearPodcastPlayerTransp2);
			 	LinearPodcastPlayerTransp2.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
			 	LinearPodcastPlayerTransp2.setAlpha(0.85f);
			 	
			 	partagerPodcast = (Button) findViewById(R.id.partagerPodcast);
			 	partagerPodcast.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
		 		
		 		// Must run before SetPodcast and PlayOnLoad: it sets NumeroPodcast and finds
		 		// podcastName, image_artiste_podcast and bg_podcastImg, which both of them use.
		 		Initialise();
		 		
		 		
		 		
		 		// The connection is checked only at creation. Without one, the buttons, the volume
		 		// bar and the switch get no listeners.
		 		if (new DetectConnection(getApplicationContext()).isConnectingToInternet()) { 
		 			
		 			 LinearLayout pasConnexion =(LinearLayout) findViewById(R.id.pasConnexion);
					 pasConnexion.setVisibility(View.GONE);	
					 
					 // SetPodcast finds play_Podcast and pause_Podcast, which Player.onPostExecute
					 // changes when a stream starts.
					 initControlsPodcast();
					 SetPodcast();
			 	 	 SetBluetooth();
			 	 	 
	        	} else { 
	        		// Offline, the pasConnexion panel stays visible in place of the player
	        		// controls.
	        		LinearLayout pasConnexion =(LinearLayout) findViewById(R.id.pasConnexion);
					 pasConnexion.setVisibility(View.VISIBLE);
	        	}
		 		
		 		
		 		
		 		
		 		
			  
			 // Outside the connection check, so the images and a Player are attempted even
			 // offline; a failed preparation takes Player's failure branch, which restores the
			 // play button and shows a toast.
			 PlayOnLoad();
		}
		
		
		
	//################################################
	//  Init Views
	//################################################
		
		private void Initialise() {
			Intent intentPodcast = getIntent();
			
			title_sound_podcast = (TextView) findViewById(R.id.title_sound_podcast);
			nom_artiste_podcast = (TextView) findViewById(R.id.nom_artiste_podcast);
			podcastName = (TextView) findViewById(R.id.podcastName);
			
			podcastName.setTextColor(Color.parseColor(session.getcouleurtext()));
			title_sound_podcast.setTextColor(Color.parseColor(session.getcouleurtext()));
			nom_artiste_podcast.setTextColor(Color.parseColor(session.getcouleurtext()));
			
			image_artiste_podcast = (ImageView) findViewById(R.id.image_artiste_podcast);
			image_artiste_podcast.setBackgroundColor(Color.parseColor(session.getcouleursecondaire()));
			
			UrlPodcast = intentPodcast.getStringExtra(EXTRA_URL_PODCAST);
			EtatPodcast = intentPodcast.getStringExtra(EXTRA_ETAT_PODCAST);
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric extra,
			// which ends onCreate before anything is shown.
			NumeroPodcast = Integer.valueOf(intentPodcast.getStringExtra(EXTRA_NUMERO_PODCAST));
			
			bg_podcastImg =(LinearLayout) findViewById(R.id.bg_podcastImg);
			
			listBtView = (ListView) findViewById(R.id.listBtView);
			listNewBtView = (ListView) findViewById(R.id.listNewBtView);
			
			btName = (TextView) findViewById(R.id.btName);
			
			fermerBt = (TextView) findViewById(R.id.fermerBt);
			searchBtDevice = (Button) findViewById(R.id.searchBtDevice);
			
			// Returns from the Bluetooth panel to the player panel.
			fermerBt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FermerBt();
				}
			});
			
			// Refreshes the paired list first, then starts discovery; discovered devices reach
			// myReceiver one at a time.
			searchBtDevice.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btListe();
					startSearching();
				}
			});
			
		}
	
	//################################################
	//set Bluetooth
	//################################################
		
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private void SetBluetooth() {
			SwitchBluetoothPodcast = (Switch) findViewById(R.id.SwitchBluetoothPodcast);
			SwitchBluetoothPodcast.setTextColor(Color.parseColor(session.getcouleurtext()));
			
			imgBt = (ImageView) findViewById(R.id.imgBt);
			imgBt.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
					
			BA = BluetoothAdapter.getDefaultAdapter();

		    if(BA == null)
		    {
		        Toast.makeText(this,"Bluetooth not supported", Toast.LENGTH_SHORT).show();
				SwitchBluetoothPodcast.setVisibility(View.INVISIBLE);
				imgBt.setVisibility(View.INVISIBLE);
		    }
		    else
		    {
		    	
		    	// Shows the adapter's name, or its address when the name is null (see
		    	// getLocalBtName).
		    	btName.setText( getLocalBtName());
		    	
		    	// The switch is set before its listener is attached, so this initial setChecked
		    	// does not turn the adapter on or off.
		    	if(BA.isEnabled())
			    SwitchBluetoothPodcast.setChecked(true);
			    else
			    SwitchBluetoothPodcast.setChecked(false);   	
		    	
			    SwitchBluetoothPodcast.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            // Unchecking turns the adapter off directly through disable(), with no
			            // dialog.
			            if(!isChecked) {
			                BA.disable();    
			                Toast.makeText(PodcastPlayerActivity.this,"Bluetooth off", Toast.LENGTH_SHORT).show();
			            }
			            else
			            {
					        // Checking asks the system to enable the adapter and then to make it
					        // discoverable. The toasts appear as soon as the requests are sent,
					        // not after the user answers them.
					        Intent BTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					        startActivityForResult(BTintent, 0);
					        Toast.makeText(PodcastPlayerActivity.this,"Bluetooth on", Toast.LENGTH_SHORT).show();
					        
					        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					        startActivityForResult(discoverableIntent, 0);
					        Toast.makeText(PodcastPlayerActivity.this,"Bluetooth visible", Toast.LENGTH_SHORT).show();
					        
					        // These two panels are found only here, so FermerBt and OuvrirBt
					        // depend on this branch having run at least once.
					        BlueToothView =(LinearLayout) findViewById(R.id.BlueToothView);
					        playerPodcast =(LinearLayout) findViewById(R.id.playerPodcast);
					        
					        
					        
					        OuvrirBt();
					        
					        // The paired list is filled when the panel opens, so it can be picked
					        // from before any search.
					        btListe();					        
					        
			            }
			        }

			    });
			    
		    }

		}
		
		/**
		 * Hides the Bluetooth panel and shows the player again; OuvrirBt does the reverse.
		 */
		private void FermerBt() {
			BlueToothView.setVisibility(View.GONE);	
			playerPodcast.setVisibility(View.VISIBLE);	
		}
		
		private void OuvrirBt() {
			BlueToothView.setVisibility(View.VISIBLE);	
			playerPodcast.setVisibility(View.GONE);	
		}
		
		private void PlayOnLoad() {
			// The URL extra is replaced by the array entry at NumeroPodcast, so the array, not the
			// intent, decides what plays.
			UrlPodcast = ListePodcastActivity.podcastUrlList[NumeroPodcast];
			// The logo is loaded twice: once into bg_podcastImg through a Target as its
			// background, and once center-cropped into image_artiste_podcast.
			Picasso.get()
			.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
			.placeholder(R.drawable.micro)
			.into(bgTarget = new Target() {
			
			
			
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			
					// onPrepareLoad and onBitmapFailed are empty, so the placeholder never reaches
					// the background; it keeps its previous drawable until a bitmap arrives.
					bg_podcastImg.setBackground(new BitmapDrawable(bitmap));
			
				}
				
				@Override
				public void onBitmapFailed(Exception errorDrawable, Drawable placeHolderDrawable) {
			
				}
				
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
			
				}
			});
			
			Picasso.get()
				.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
				.placeholder(R.drawable.micro)
				.centerCrop()
				.fit()
				.into(image_artiste_podcast);
			
				// Skip preparing again when this index is already the one recorded as playing, and
				// only switch the buttons to the playing state. The id is recorded before
				// preparation finishes, so reopening the screen while the stream is still loading
				// does not start a second player. Stop, pause and a failed preparation reset it to
				// -1, so the next open prepares again.
				if(ListePodcastActivity.podPlayID != NumeroPodcast){ 
					// Player takes its request number in its constructor, here on the main thread,
					// so any earlier Player that is still preparing becomes outdated.
					new Player().execute(UrlPodcast, String.valueOf(NumeroPodcast));
					ListePodcastActivity.podPlayID = NumeroPodcast;
				}else {
					// Looked up again because the offline path skips SetPodcast, where these
					// fields are otherwise assigned.
					play_Podcast = (ImageView) findViewById(R.id.play_podcast);
					pause_Podcast = (ImageView) findViewById(R.id.pause_podcast);
					play_Podcast.setVisibility(View.GONE);
					pause_Podcast.setVisibility(View.VISIBLE);
				}
		}
		
		private void btListe() {
			// BA must be non-null here. The search button calls this method whatever the adapter
			// lookup returned.
			pairedDevices = BA.getBondedDevices();
		
			// listOldBt and bondedDevices are filled anew and in step, so a list position also
			// indexes the matching device in the click handler.
			listOldBt.clear();
			bondedDevices.clear();
			for(BluetoothDevice it : pairedDevices) {
				listOldBt.add(it.getName());
				bondedDevices.add(it);
			}
			
			// simple_list_item_1 shows one line of text per paired device's name.
			ArrayAdapter <String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, listOldBt);
            
			listBtView.setAdapter(null);	
			listBtView.setAdapter(adapter);
            
            // ItemClick
            
            listBtView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                	try {
	                	// Exceptions from the reflective call are caught and printed, so a failed
	                	// bond attempt leaves the list as it was.
	                	createBond(bondedDevices.get(position));
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                }
            });
		}
		
		private void startSearching() {
			Toast.makeText(PodcastPlayerActivity.this,"Starts scanning...", Toast.LENGTH_SHORT).show();
			
			IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// Found devices arrive one broadcast at a time while discovery runs, and each one
			// rebuilds the second list. The receiver is registered once, until onDestroy.
			if (!receiverRegistered) {
				registerReceiver(myReceiver, intentFilter);
				receiverRegistered = true;
			}
			// startDiscovery returns at once; results come only as ACTION_FOUND broadcasts to
			// myReceiver while the scan runs.
			BA.startDiscovery();
		}
		
		/**
		 * Registered without a handler, so onReceive runs on the main thread and can update the
		 * list view directly.
		 */
		private BroadcastReceiver myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if(BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// foundDevices and listNewBt grow in step, so a clicked position maps to
					// the device found at that same index.
					foundDevices.add(device); 
					
					// A device found before its name is known is listed by its address.
					listNewBt.add(device.getName() != null ? device.getName() : device.getAddress());
					
		            listNewBtView.setAdapter(null);	
		            // A new adapter is built over the whole listNewBt for each found device, so
		            // the list view shows every device found so far.
		            listNewBtView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listNewBt));
              
		            // ItemClick
		            
		            listNewBtView.setOnItemClickListener(new OnItemClickListener() {
		
		                @Override
		                public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id) {
		                	try {
		                		createBond(foundDevices.get(position));
		                	}catch(Exception e) {
		                		e.printStackTrace();
		                	}
		                }
		            });
					
				}
			}
		};
		
		/**
		 * Calls BluetoothDevice.createBond through reflection and returns its Boolean result,
		 * unboxed. Any ClassNotFoundException, NoSuchMethodException or invocation failure is
		 * thrown to the caller; both callers catch it and ignore the result.
		 */
		public boolean createBond(BluetoothDevice btDevice) throws Exception{
			Toast.makeText(PodcastPlayerActivity.this,"Connecting ...", Toast.LENGTH_SHORT).show();
			Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
			Method createBondMethod = class1.getMethod("createBond");
			Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
			return returnValue.booleanValue();
		}
			
		/**
		 * Looks up the adapter itself if SetBluetooth has not. Without an adapter it returns "";
		 * with a null adapter name it falls back to the hardware address.
		 */
		public String getLocalBtName(){
			if (BA==null) {
				BA = BluetoothAdapter.getDefaultAdapter();
			}
			String name = BA != null ? BA.getName() : "";
			
			if (name == null) {
			  name = BA.getAddress();
			}
			return name;
		}
		
	//################################################
	//set Podcast
	//################################################
		
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private void SetPodcast(){
			play_Podcast = (ImageView) findViewById(R.id.play_podcast);
			stop_Podcast = (ImageView) findViewById(R.id.stop_podcast);
			pause_Podcast = (ImageView) findViewById(R.id.pause_podcast);
			prev_Podcast = (ImageView) findViewById(R.id.prev_podcast);
			next_Podcast = (ImageView) findViewById(R.id.next_podcast);
			volminpod = (ImageView) findViewById(R.id.volminpod);
			volmaxpod = (ImageView) findViewById(R.id.volmaxpod);
			
			// Every control gets the Session's secondary colour; setImageTintList needs API 21.
			play_Podcast.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			stop_Podcast.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			pause_Podcast.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			prev_Podcast.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			next_Podcast.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			volminpod.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			volmaxpod.setImageTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
			

		 	
		 	podcastName.setText(ListePodcastActivity.podcastNameList[NumeroPodcast]);
		 	
			Picasso.get()
			.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
			.placeholder(R.drawable.micro)
			.centerCrop()
			.fit()
			.into(image_artiste_podcast);
		 	
			
			
			if(EtatPodcast.equals("1")) {
				mediaIsPlay = true;
				play_Podcast.setVisibility(View.GONE);
				pause_Podcast.setVisibility(View.VISIBLE);
				// Marks the current index in media_podcast_isSet.
				ListePodcastActivity.media_podcast_isSet[NumeroPodcast] =1;

			}
			
			prev_Podcast.setOnClickListener(new OnClickListener() {				
				
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onClick(View v) {

					nom_artiste_podcast.setText("");
					title_sound_podcast.setText("");
					
					// Stopped at once; Player releases it when the new instance takes its place.
					if(ListePodcastActivity.mediaListPodcastPlayer != null) {
						ListePodcastActivity.mediaListPodcastPlayer.stop();
						ListePodcastActivity.mediaListPodcastPlayer.reset();
					}

					// Wraps backward: with 5 podcasts and NumeroPodcast 0, rad_previous is -1,
					// which becomes 4.
					int rad_previous = NumeroPodcast-1;
					 
					if (rad_previous<0) {			
						rad_previous=ListePodcastActivity.podcastUrlList.length-1 ;			
					}
					
					// The crop image is loaded with rad_previous before NumeroPodcast is updated;
					// the background below uses the updated NumeroPodcast, which holds the same
					// value by then.
					Picasso.get()
				 	.load(ListePodcastActivity.podcastLogoList[rad_previous])
					.placeholder(R.drawable.micro)
					.centerCrop()
					.fit()
		            .into(image_artiste_podcast);
					
					NumeroPodcast = rad_previous;
					 
					 UrlPodcast = ListePodcastActivity.podcastUrlList[rad_previous];
					 
					 Picasso.get()
				 	.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
					.placeholder(R.drawable.micro)
					.into(bgTarget = new Target() {
					
						
					
						@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
										
									bg_podcastImg.setBackground(new BitmapDrawable(bitmap));
								
							}
								
								@Override
								public void onBitmapFailed(Exception e,Drawable drawable) {};
								
								@Override
								public void onPrepareLoad(Drawable arg0) {};
							});
					 
					 	podcastName.setText(ListePodcastActivity.podcastNameList[NumeroPodcast]);
					 
					 
						// podPlayID is not set here. Only a successful Player sets it, so a screen
						// reopened during this preparation prepares the stream again.
						new Player().execute(ListePodcastActivity.podcastUrlList[rad_previous], String.valueOf(rad_previous));
				
					}
				});
			
			next_Podcast.setOnClickListener(new OnClickListener() {				
				
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onClick(View arg0) {
				
					nom_artiste_podcast.setText("");
					title_sound_podcast.setText("");
					
					if(ListePodcastActivity.mediaListPodcastPlayer != null) {
						ListePodcastActivity.mediaListPodcastPlayer.stop();
						ListePodcastActivity.mediaListPodcastPlayer.reset();
					}
					
					int rad_next = NumeroPodcast+1; 
					
					// Wraps forward: with 5 podcasts and NumeroPodcast 4, rad_next is 5, which is
					// not below 5, so it becomes 0.
					if (rad_next>=ListePodcastActivity.podcastUrlList.length) {
						rad_next=0 ;			
					}
					
					NumeroPodcast = rad_next;
					 
					 UrlPodcast = ListePodcastActivity.podcastUrlList[rad_next];
					 
					 	podcastName.setText(ListePodcastActivity.podcastNameList[NumeroPodcast]);
					 
					 Picasso.get()
				 	.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
					.placeholder(R.drawable.micro)
					.into(bgTarget = new Target() {
					
						
						
							@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
										
										bg_podcastImg.setBackground(new BitmapDrawable(bitmap));
								
							}
								
								@Override
								public void onBitmapFailed(Exception e,Drawable drawable) {};
								
								@Override
								public void onPrepareLoad(Drawable arg0) {};
							});
					 Picasso.get()
					 .load(ListePodcastActivity.podcastLogoList[rad_next])
					.placeholder(R.drawable.micro)
					.centerCrop()
					.fit()
		            .into(image_artiste_podcast);
					
					
					
						new Player().execute(ListePodcastActivity.podcastUrlList[rad_next], String.valueOf(rad_next));
						
						mediaIsPlay = true;
					
				}
			});
			
			play_Podcast.setOnClickListener(new OnClickListener() {				
				
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onClick(View arg0) {
				
					// Only play is hidden here; pause is shown once Player succeeds, and play
					// comes back if preparation fails.
					play_Podcast.setVisibility(View.GONE);

					UrlPodcast = ListePodcastActivity.podcastUrlList[NumeroPodcast];
					 
					 Picasso.get()
				 	.load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
					.placeholder(R.drawable.micro)
					.into(bgTarget = new Target() {
									
									@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
									@Override
									public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									
										bg_podcastImg.setBackground(new BitmapDrawable(bitmap));
									
									}
										
										@Override
										public void onBitmapFailed(Exception e,Drawable drawable) {};
										
										@Override
										public void onPrepareLoad(Drawable arg0) {};
									});
					// The shared player is stopped before a new stream is prepared, so the old
					// audio does not keep going during loading. Play prepares anew rather than
					// resuming a paused player.
					if ( ListePodcastActivity.mediaListPodcastPlayer != null) {
						ListePodcastActivity.mediaListPodcastPlayer.stop();	
						ListePodcastActivity.mediaListPodcastPlayer.reset();
					}
					
					Picasso.get()
					 .load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
					.placeholder(R.drawable.micro)
					.centerCrop()
					.fit()
		            .into(image_artiste_podcast);
						
					
					new Player().execute(UrlPodcast, String.valueOf(NumeroPodcast));
						
					
					
				}
			});

			stop_Podcast.setOnClickListener(new OnClickListener() {				
								
								@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
								@Override
								public void onClick(View arg0) {
									// Clearing podPlayID makes the next opening of this screen
									// prepare the stream again, and raising playRequests outdates
									// any Player still preparing.
									ListePodcastActivity.podPlayID = -1;
									playRequests++;
									if ( ListePodcastActivity.mediaListPodcastPlayer != null) {	
										
										// stop and reset return the shared player to its idle
										// state; it stays referenced until a later successful
										// Player releases it.
										ListePodcastActivity.mediaListPodcastPlayer.stop();
										ListePodcastActivity.mediaListPodcastPlayer.reset();
										
									}
									play_Podcast.setVisibility(View.VISIBLE);					
									pause_Podcast.setVisibility(View.GONE);
			
									
								}
							});
					
					pause_Podcast.setOnClickListener(new OnClickListener() {				
						
						@Override
						public void onClick(View arg0) {
							// Although pause keeps the player prepared, podPlayID is cleared, so
							// reopening the screen or pressing play prepares the stream afresh
							// instead of resuming.
							ListePodcastActivity.podPlayID = -1;
							playRequests++;
							if ( ListePodcastActivity.mediaListPodcastPlayer != null) {
								ListePodcastActivity.mediaListPodcastPlayer.pause();
							}
							play_Podcast.setVisibility(View.VISIBLE);					
							pause_Podcast.setVisibility(View.GONE);
							
						}
					});
					
					 // The same background is loaded again by PlayOnLoad right after, and
					 // whichever load finishes last sets the drawable.
					 Picasso.get()
					 .load(ListePodcastActivity.podcastLogoList[NumeroPodcast])
					.placeholder(R.drawable.micro)
					.into(bgTarget = new Target() {
				
				
				
						@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				
							bg_podcastImg.setBackground(new BitmapDrawable(bitmap));
				
						}
						@Override
						public void onBitmapFailed(Exception e,Drawable errorDrawable) {
							}
							
							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
							}
						});
		}
		
	//################################################
	//Control volume
	//################################################
		
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private void initControlsPodcast() {
			// Any exception here, such as a bad colour string, is printed, and the rest of the
			// volume setup is skipped.
			try {  
				volumeSeekbarPodcast = (SeekBar)findViewById(R.id.volumeSeekbarPodcast);
				
				volumeSeekbarPodcast.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
				volumeSeekbarPodcast.setProgressTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
				volumeSeekbarPodcast.setThumbTintList(ColorStateList.valueOf(Color.parseColor(session.getcouleursecondaire())));
	
				audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// The bar runs from 0 to the music stream's maximum, so its progress maps one to
				// one onto volume steps. setProgress comes before the listener is attached, so it
				// does not set the volume back.
				volumeSeekbarPodcast.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				volumeSeekbarPodcast.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeSeekbarPodcast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}            
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
	
					@Override
					public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
						// The fromUser flag (arg2) is ignored, so any progress change sets the
						// volume; flags 0 shows no system volume UI.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg1, 0);
					}
				});
	
				
			}catch(Exception e) {
				
				e.printStackTrace();
				
			}
		}

	//################################################
	//Partager le podcast
	//################################################
		
		public void retourClick(View v) {
			// finish closes the screen without stopping the shared player, so audio continues
			// after it closes.
			finish();
		}
		
		
		public void partager(View v) {
			try {
				Intent web_Intent = new Intent(Intent.ACTION_SEND);
				web_Intent.setType("text/plain");
				web_Intent.putExtra(Intent.EXTRA_SUBJECT,"Mon application" );
				
				String contenu = "";
				// With no Android link in the Session, the download sentence is left out of the
				// shared text.
				if (session.getlinkAndroid().equals("")) {
					contenu += "\n"+"J'écoute "+" \n\n"+ session.gettitrepodcast()+" sur "+session.getnomApp()+"\n";
				} else {
					contenu += "\n"+"J'écoute "+" \n\n"+ session.gettitrepodcast()+" sur "+session.getnomApp()+"\n\n"+"Et vous pouvez télécharger l'application sur : "+ session.getlinkAndroid()+"\n";
				}
				web_Intent.putExtra(Intent.EXTRA_TEXT, contenu);
				// The chooser lets the user pick the app that receives the plain-text message.
				startActivity(Intent.createChooser(web_Intent, "Choisir"));
			} catch (Exception e) {
			}
			
		}
		
		public void Refresh_playPod_Click(View v) {
			// Starts a new instance of this screen over the current one. When the current podcast
			// is recorded as playing, the new instance's PlayOnLoad only switches the buttons.
			Intent intent = new Intent(getApplicationContext(), PodcastPlayerActivity.class);

			intent.putExtra(EXTRA_URL_PODCAST, UrlPodcast);
			intent.putExtra(EXTRA_ETAT_PODCAST, EtatPodcast);
			// Initialise() reads the number back with getStringExtra
			intent.putExtra(EXTRA_NUMERO_PODCAST, String.valueOf(NumeroPodcast));

			startActivity(intent);
		}
	
	//################################################
	//  Player Podcast
	//################################################
		
		class Player extends AsyncTask<String, Void, Integer> {
	
			/**
			 * Set to 0 when any step of preparation throws; onPostExecute then takes the failure
			 * branch.
			 */
			int isSet = 1;
			MediaPlayer mediaPlayer;
			final int request = ++playRequests;
			@Override
			protected Integer doInBackground(String... strings) {
		
					// Player prepares a new instance of its own, out of reach of the buttons, which
					// only touch the shared static player; onPostExecute puts it in its place if it
					// is still wanted.
					mediaPlayer = new MediaPlayer();
				try {
						mediaPlayer.setDataSource(strings[0]);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// prepare() blocks until the stream is ready or fails, which is why it
						// runs in doInBackground and not on the main thread.
						mediaPlayer.prepare();
					} catch (Exception e) {
						isSet = 0;
		
					}

				// Integer.parseInt of the second argument: "3" yields 3, the index stored in
				// podPlayID on success.
				return Integer.parseInt(strings[1]);
			}
			
			@Override
			protected void onPostExecute(Integer id) {
					
					// The loading overlay is hidden in all three branches, including when this
					// request is outdated.
					LinearLayout loadpodLayout = (LinearLayout) findViewById(R.id.btnloadPodcast);
					loadpodLayout.setVisibility(View.INVISIBLE);
							
					if (request != playRequests) {
						// A stop, a pause or another podcast was asked for meanwhile: this one is
						// not wanted.
						mediaPlayer.release();
					} else if(isSet != 0) {
						// The shared player that this one replaces is released, not dropped.
						if (ListePodcastActivity.mediaListPodcastPlayer != null) {
							ListePodcastActivity.mediaListPodcastPlayer.release();
						}
						ListePodcastActivity.mediaListPodcastPlayer = mediaPlayer;
						// From here the stream is the shared player that the stop, pause and
						// navigation buttons act on.
						ListePodcastActivity.mediaListPodcastPlayer.start();
					
						ListePodcastActivity.podPlayID = id;
						// Stores the name in the Session, where partager reads it for the shared
						// text.
						session.settitrepodcast(ListePodcastActivity.podcastNameList[id]);
						
						play_Podcast.setVisibility(View.GONE);
						pause_Podcast.setVisibility(View.VISIBLE);
					} else {
						// Nothing plays: the podcast is not the playing one, and play is offered
						// again.
						mediaPlayer.release();
						ListePodcastActivity.podPlayID = -1;
						findViewById(R.id.play_podcast).setVisibility(View.VISIBLE);
						findViewById(R.id.pause_podcast).setVisibility(View.GONE);
						Toast.makeText(PodcastPlayerActivity.this, "Lecture impossible", Toast.LENGTH_SHORT).show();
					}
			}
			@Override
			protected void onPreExecute() {
				// Runs on the main thread before doInBackground, so the overlay appears before
				// loading starts.
				super.onPreExecute();
				LinearLayout loadpodLayout = (LinearLayout) findViewById(R.id.btnloadPodcast);
				loadpodLayout.setVisibility(View.VISIBLE);
						
				TextView textpod = (TextView) findViewById(R.id.loadpod);
				textpod.setTextColor(Color.parseColor(session.getcouleurtext()));
			}
		}

	//################################################
	//  Destroy Podcast
	//################################################

		@Override
		public void onDestroy() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, hence the flag check.
				if (receiverRegistered) {
					unregisterReceiver(myReceiver);
				}
				super.onDestroy();
		}
		
		/**
		 * The empty body does not call super, so the back key leaves this screen open; retourClick
		 * is the way out.
		 */
		@Override
		public void onBackPressed() {	 
		}
}
