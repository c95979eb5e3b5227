/*
 * Screen for creating or editing a location spot. The user picks a point on a map by tapping, by
 * the first location fix or by an address search, sets a radius with a seek bar, and enters a name
 * and status. The spot is then saved to Parse, pinned locally and registered as a geofence. Once
 * requestMap has added the map fragment, onMapReady either loads the spot whose id came in the
 * intent or paints all non-wifi spots from the local datastore. currentLatLng, currentRadius,
 * currentMarker and currentCircle hold the chosen point and are shared by every map and seek bar
 * handler. Deleting removes the geofence, the server object and the local pin, and clears the
 * active location status if it pointed at this spot.
 */
package com.zalrelio.spottr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.appmsg.AppMsg;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrelio.spottr.fragments.ProfileFragment;
import com.zalrelio.spottr.geofence.GeofencingRegisterer;
import com.zalrelio.spottr.geofence.GeofencingRegistererCallbacks;
import com.zalrelio.spottr.util.Helper;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LocationSpotActivity extends ActionBarActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener,
		SeekBar.OnSeekBarChangeListener, OnMapReadyCallback, GeofencingRegistererCallbacks {

	Context context = this;

	@InjectView(R.id.fragment_newspot_search)
	FloatingActionButton floatingActionButton;

	@InjectView(R.id.spots_fragment_radiusSeekbar)
	SeekBar radiusSeekbar;

	@InjectView(R.id.spots_fragment_name)
	EditText name;

	@InjectView(R.id.spots_fragment_status)
	EditText status;

	@InjectView(R.id.spots_fragment_delete)
	Button delete;

	/**
	 * Replaced with a fresh instance on every onResume. It is used to register the geofence after
	 * a save and to remove it on delete.
	 */
	public GeofencingRegisterer geofencingRegisterer;

	/**
	 * Marker and circle of the point currently chosen. They are removed and redrawn whenever the
	 * choice moves, and stay null until the first choice or edited spot is drawn.
	 */
	private Circle currentCircle;

	private LatLng currentLatLng;
	private Marker currentMarker;
	/**
	 * Radius in metres, kept as seek bar progress plus 100, so progress 0 gives 100 m. The seek
	 * bar sets it, and a loaded spot overwrites it.
	 */
	private int currentRadius = 100;
	private GoogleMap googleMap;

	/**
	 * The spot being edited. It stays null for a new spot until the first save creates it.
	 */
	private ParseObject spot;

	private static final String TAG = "SpotsFragment";

	/**
	 * Intent extra holding the object id of a spot to edit. When it is present, onMapReady
	 * switches the screen to edit mode.
	 */
	public static final String ARG_ID = "id";

	SupportMapFragment mapFragment;

	@OnClick(R.id.fragment_newspot_search)
	void showSearchDialog() {
		// Opens a dialog with a text field. A non-empty entry is geocoded on a background thread,
		// and cancel is called only after a search has started.
		new MaterialDialog.Builder(this)
		.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {

				EditText searchEditText = (EditText) dialog.getCustomView()
						.findViewById(R.id.dialog_searchplace_place);

				// matches("") is true only for an empty string, so text made only of spaces still
				// counts as input.
				if (!searchEditText.getText().toString().matches("")) {
					// Search via geocoding request
					getLatLongFromAddress(searchEditText.getText().toString());

					dialog.cancel();
				}
			}

		}).customView(R.layout.dialog_searchplace, true).positiveText(
				R.string.search).negativeText(R.string.cancel).show();
	}

	@OnClick(R.id.spots_fragment_saveSpot)
	void saveSpot() {
		saveButtonClicked();
	}

	@OnClick(R.id.spots_fragment_delete)
	void deleteSpot() {
		deleteClicked();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location_spot);
		ButterKnife.inject(this);

		// Search Dialog
		floatingActionButton.bringToFront();

	}

	@Override
	public void onResume() {
		super.onResume();
		// A new registerer is built on each resume and told to check the location settings. The
		// outcome of a settings prompt is handled in onActivityResult under
		// GeofencingRegisterer.REQUEST_CHECK_SETTINGS.
		geofencingRegisterer = new GeofencingRegisterer(this);
		geofencingRegisterer.setGeofencingCallback(this);
		geofencingRegisterer.checkLocationSettings(this);

		
	}

	public void requestMap() {
		// Adds a new SupportMapFragment to the map container and asks for its map, which arrives
		// in onMapReady. Each call adds another fragment.
		mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.spots_fragment_map, mapFragment);
		fragmentTransaction.commit();
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onStart() {
		// Turns the location layer back on if a map already exists, since onStop switches it off.
		if (null != googleMap) {

			if (!googleMap.isMyLocationEnabled()) {
				// Location Layer
				googleMap.setMyLocationEnabled(true);
			}
		}
		
		if(getIntent().getExtras() != null) {
			// The first-spot tutorial dialog appears only when the intent carries
			// ProfileFragment.TUTORIAL set to true.
			if(getIntent().getBooleanExtra(ProfileFragment.TUTORIAL, false)) {
				
				new MaterialDialog.Builder(this)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.cancel();
					}


				})
				.title(R.string.tutorial_firstspot_title)
				.content(
						R.string.tutorial_firstspot_content)
				.positiveText(R.string.ok)
				.show();
			}
		}
		
		super.onStart();
	}

	@Override
	public void onStop() {
		if(googleMap != null) {
			// Switches off the my-location layer while the screen is not visible.
			googleMap.setMyLocationEnabled(false);
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		LocationSettingsStates.fromIntent(data);

		switch (requestCode) {
		// Only results of the location settings request are handled; other codes are ignored.
		case GeofencingRegisterer.REQUEST_CHECK_SETTINGS:
			switch (resultCode) {
			case RESULT_OK:
				Log.d(TAG, "after popup all ok");
				break;
			case RESULT_CANCELED:
				// Declining the settings change closes the screen.
				Log.d(TAG, "after popup not ok");
				
				finish();

				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googlemap) {
		// Configures the map, then picks a mode from the ARG_ID extra. In create mode the first
		// location fix places the chosen point and all saved location spots are drawn. In edit
		// mode only the stored spot is loaded and drawn.
		googleMap = googlemap;

		// Set Settings
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		
		// Error Popup if no googleMap was loaded
		if (googleMap == null) {
			new MaterialDialog.Builder(this)
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							finish();
						}
						
					})
					.title(R.string.maps_error_title)
					.content(R.string.maps_error_content)
					.positiveText(R.string.ok).show();
		}

		// Set click listeners
		googleMap.setOnMapClickListener(this);

		// The seek bar listener is attached here, after googleMap has been set.
		radiusSeekbar.setOnSeekBarChangeListener(this);

		// Edit an existing spot if an id was passed
		if (getIntent().getStringExtra(ARG_ID) != null) {
			checkArguments();
		} else {
			googleMap.setOnMyLocationChangeListener(this);

			// Load and Paint all Spots
			loadSpots();
		}
	}

	private void checkArguments() {

		// Shows the delete button and loads the spot with the ARG_ID id from the local datastore,
		// not from the server. On success it fills the form and paints only that spot, which also
		// makes its location and radius the current choice.
		delete.setVisibility(View.VISIBLE);

		// Get object id
		String id = getIntent().getStringExtra(ARG_ID);

		// Load from the local datastore and paint this marker, current
		// location = marker location
		ParseQuery<ParseObject> query = ParseQuery
				.getQuery(Helper.PARSEOBJ_SPOT);
		query.fromLocalDatastore();

		query.getInBackground(id, new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject parseObject, ParseException e) {

				// The form is filled only when Helper.checkParseQueryError returns true for this
				// error value.
				if (Helper.checkParseQueryError(TAG, e)) {

					// Set Global spot
					spot = parseObject;

					// Set Name
					name.setText(spot.getString("name"));

					// Set Status
					status.setText(spot.getString("status"));

					// Set radius
					currentRadius = spot.getInt("radius");

					// Draw Spot + Circle
					paintThisSpot(spot);
				}
			}
		});
	}

	

	/**
	 * Save new spot button clicked in layout
	 */
	private void saveButtonClicked() {

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for both text fields before any message can appear.
		imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(status.getWindowToken(), 0);

		// Check user input: map click
		if (currentMarker == null) {
			// The checks run in order (map point, then name, then status), and only the first one
			// that fails is reported.
			showAppMsg("Touch anywhere on the map to choose a spot");
		}
		// Check user input: title
		else if (name.getText().toString().matches("")) {
			showAppMsg(context.getResources().getString(
					R.string.spot_spotTitleMissing));
		}
		// Check user input: status
		else if (status.getText().toString().matches("")) {
			showAppMsg(context.getResources().getString(
					R.string.spot_spotStatusMissing));
		} else {
			// Upload / Pin to Local Datastore

			if (spot == null) {
				// A new spot is created only once. Later saves from this screen, and every save in
				// edit mode, update the same object.
				spot = new ParseObject("Spot");
			}

			spot.put("user", ParseUser.getCurrentUser());
			// The type location keeps the spot in loadSpots, whose query leaves out only wifi
			// spots.
			spot.put("type", "location");
			// Every path that sets currentMarker also sets currentLatLng, so it is non-null once
			// the marker check has passed.
			spot.put("location", new ParseGeoPoint(currentLatLng.latitude,
					currentLatLng.longitude));
			spot.put("name", name.getText().toString());
			spot.put("status", status.getText().toString());
			spot.put("radius", currentRadius);

			// Check Internet Access
			if (Helper.checkInternet(context)) {

				// Save in Background
				spot.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						// The spot has an object id only after the server save. pinSpot and the
						// geofence request rely on that id.
						if (null == e) {
							// Save worked
							pinSpot(spot);
						} else {
							// Save failed; the screen stays open to try again
							Log.e(TAG, "error saving spot to Server");
							showAppMsg(e.getMessage());
						}
					}
				});

			} else {
				// Notify user with AppMessage
				AppMsg.Style mStyle = new AppMsg.Style(AppMsg.LENGTH_LONG, R.color.red_pressed);
				// Without a connection nothing is saved, not even locally. The message appears at
				// the bottom in the red_pressed colour.
				AppMsg mAppMsg = AppMsg.makeText(this,
						getString(R.string.no_internet), mStyle,
						R.layout.appmsg_layout);
				mAppMsg.setLayoutGravity(Gravity.BOTTOM);
				mAppMsg.setParent(R.id.main_fragment_container);
				mAppMsg.show();

			}

		}
	}

	private void pinSpot(final ParseObject spot) {
		// Pins the saved spot in the local datastore that loadSpots and checkArguments read. It
		// then registers the spot's geofence, redraws the spot and closes the screen. If pinning
		// fails, none of these steps runs.
		spot.pinInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (null == e) {
					// Pinning worked
					Log.d(TAG, "Spot pinned");

					// Register Geofence
					registerGeofence(spot);

					// Clear map to repaint
					currentCircle.remove();
					currentMarker.remove();

					// Repainting the Spot
					paintSpot(spot);

					// Closing Activity
					finish();
				}
			}
		});
	}

	/**
	 * Asks for confirmation, then deletes the spot
	 */
	private void deleteClicked() {
		// Nothing to delete until the spot has been loaded.
		if (spot == null) return;
		// The positive button first removes the geofence under the spot's object id, then deletes
		// the server object. Only after that succeeds is the local pin removed.
		new MaterialDialog.Builder(context)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(final MaterialDialog dialog) {

						// Remove from geofencingregisterer
						ArrayList<String> geofenceIds = new ArrayList<String>();
						geofenceIds.add(spot.getObjectId());
						geofencingRegisterer.removeGeofences(geofenceIds);

						spot.deleteInBackground(new DeleteCallback() {

							@Override
							public void done(ParseException e) {
								if (null == e) {

									// Get Spot Object ID
									final String objectId = spot.getObjectId();

									// Unpinning runs in the background while the screen finishes,
									// and its callback only updates shared preferences.
									spot.unpinInBackground(new DeleteCallback() {

										@Override
										public void done(ParseException e) {

											Log.d(TAG, "spot deleted and unpinned");

											// If LOCATION_SPOT_ID names this spot, the location
											// status is switched off and the id removed. The
											// status falls back to default only when the wifi
											// status is not enabled either.
											SharedPreferences sharedPreferences = context
													.getSharedPreferences(
															Helper.SHAREDPREFS,
															Context.MODE_PRIVATE);

											// Check if deleted Spot was active
											if (sharedPreferences
													.getString(
															Helper.LOCATION_SPOT_ID,
															"impossible")
													.matches(objectId)) {

												// Disable Location Status
												SharedPreferences.Editor editor = sharedPreferences
														.edit();
												editor.remove(
														Helper.LOCATION_SPOT_ID);
												editor.putBoolean(
														Helper.IS_LOCATION_STATUS_ENABLED,
														false);
												editor.commit();

												// Check Wifi enabled?
												if (sharedPreferences
														.getBoolean(
																Helper.IS_WIFI_STATUS_ENABLED,
																false)) {
													Log.d(TAG,
															"wifi status is enabled, do nothing");
												} else {
													// wifi not enabled, update
													// Status to default
													Log.d(TAG,
															"wifi status not enabled, update status default now");
													Helper.updateStatusDefault(context);
												}

											}
										}
									});

									// deleted and unpinned
									finish();

									dialog.cancel();
								} else {
									// deleting failed
									Log.e(TAG,
											"error deleting spot "
													+ e.getMessage());
								}
							}
						});

					}

				}).title(R.string.dialog_deleteSpot)
				.content(R.string.dialog_deletespot_areyousure)
				.positiveText(R.string.yes).negativeText(R.string.no).build()
				.show();
	}

	/**
	 * Builds one circular geofence whose request id is the spot's object id, which is the id
	 * deleteClicked removes it by. It fires on entering and on leaving and never expires, and its
	 * radius comes from the stored spot (for example 550 m for a spot saved at progress 450).
	 */
	private void registerGeofence(ParseObject spot) {
		// Create Geofence Object with Parse ObjectID, set entry, exit =
		// trigger, expiration never, set location, set radius
		Geofence mGeofence = new Geofence.Builder()
				.setRequestId(spot.getObjectId())
				.setTransitionTypes(
						Geofence.GEOFENCE_TRANSITION_ENTER
								| Geofence.GEOFENCE_TRANSITION_EXIT)
				.setCircularRegion(
						spot.getParseGeoPoint("location").getLatitude(),
						spot.getParseGeoPoint("location").getLongitude(),
						spot.getInt("radius")).setExpirationDuration(Geofence.NEVER_EXPIRE).build();

		// Store into List
		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
		geofences.add(mGeofence);

		// Register
		geofencingRegisterer.registerGeofences(geofences);

	}

	/**
	 * Shows a long message at the top of main_fragment_container in the darker colour. Input and
	 * search errors use it.
	 */
	private void showAppMsg(String message) {
		// AppMessage Notification
		AppMsg.Style mStyle = new AppMsg.Style(AppMsg.LENGTH_LONG, R.color.color_darker);
		AppMsg mAppMsg = AppMsg.makeText(this, message, mStyle,
				R.layout.appmsg_layout);
		mAppMsg.setLayoutGravity(Gravity.TOP);
		mAppMsg.setParent(R.id.main_fragment_container);
		mAppMsg.show();
	}

	/**
	 * Reads every locally pinned spot whose type is not wifi and draws each one with paintSpot.
	 * The server is not queried.
	 */
	private void loadSpots() {

		// Query from Parse db, just location spots
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Spot");
		query.fromLocalDatastore();
		query.whereNotEqualTo("type", "wifi");

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> spots, ParseException e) {

				if (null == e) {
					// Paint every spot

					Log.d(TAG, spots.toString());

					for (ParseObject spot : spots) {
						paintSpot(spot);
					}

				} else {
					// Query problem
					Log.e(TAG, "Error loading spots: " + e.getMessage());
				}
			}
		});
	}

	private void paintSpot(ParseObject spot) {
		// Draws a saved spot as a default marker with its name and status, plus a red circle of
		// its radius. The returned objects are not kept, so they stay on the map until
		// googleMap.clear.
		LatLng latLng = new LatLng(spot.getParseGeoPoint("location")
				.getLatitude(), spot.getParseGeoPoint("location")
				.getLongitude());

		MarkerOptions markerOptions = new MarkerOptions().position(latLng)
				.title(spot.getString("name"))
				.snippet(spot.getString("status"));

		googleMap.addMarker(markerOptions);

		CircleOptions circleOptions = new CircleOptions()
				.center(latLng)
				.radius(spot.getInt("radius"))
				.strokeColor(Color.RED).strokeWidth(5.0f);

		googleMap.addCircle(circleOptions);

	}

	private void paintThisSpot(ParseObject spot) {

		// Makes the spot the current choice and sets the seek bar to radius minus 100 (550 m gives
		// progress 450). It clears every other spot from the map, zooms by radius and stops
		// listening for location fixes, so a later fix cannot move the point. The new marker and
		// circle are kept so that a tap or a seek bar change edits them.
		currentRadius = spot.getInt("radius");
		currentLatLng = new LatLng(spot.getParseGeoPoint("location")
				.getLatitude(), spot.getParseGeoPoint("location")
				.getLongitude());

		// Update Seekbar
		radiusSeekbar.setProgress(currentRadius - 100);

		// Clear map and repaint this one Marker with circle
		googleMap.clear();

		// Update Map Camera
		if (googleMap != null) {
			// Larger radii zoom out further: 900 m and above gives zoom 12, 600 to 899 gives 13,
			// 300 to 599 gives 14, and anything smaller gives 15.
			if (currentRadius >= 900) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 12));
			} else if (currentRadius >= 600) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 13));
			} else if (currentRadius >= 300) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 14));
			} else {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 15));
			}
		}

		// Stop listening to current Location
		googleMap.setOnMyLocationChangeListener(null);

		// Draw Marker
		MarkerOptions markerOptions = new MarkerOptions().position(currentLatLng)
				.title(spot.getString("name"))
				.snippet(spot.getString("status"));
		
		currentMarker = googleMap.addMarker(markerOptions);

		// Draw Circle
		CircleOptions circleOptions = new CircleOptions()
				.center(currentLatLng)
				.radius(spot.getInt("radius"))
				.strokeColor(Color.RED).strokeWidth(5.0f);

		currentCircle = googleMap.addCircle(circleOptions);

	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Moves the chosen point to the tap, in edit mode as well, so the next save stores the new
		// location. The old marker and circle are replaced by an azure marker and a blue circle of
		// currentRadius.
		currentLatLng = latLng;

		if (currentMarker != null) {
			currentMarker.remove();
		}

		if (currentCircle != null) {
			currentCircle.remove();
		}

		// The azure hue sets the unsaved selection apart from saved spots, which use the default marker.
		MarkerOptions marker = new MarkerOptions().position(latLng).icon(
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

		// Paint marker and circle on map
		currentMarker = googleMap.addMarker(marker);

		CircleOptions circleOptions = new CircleOptions()
				.center(currentLatLng).radius(currentRadius)
				.strokeColor(Color.BLUE).strokeWidth(5.0f);

		currentCircle = googleMap.addCircle(circleOptions);
	}

	@Override
	public void onMyLocationChange(Location location) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		// Acts only once: the first fix centres the camera at zoom 15, the listener is removed
		// straight away, and the fix becomes the starting point just as a tap would.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		googleMap.setOnMyLocationChangeListener(null);
		
		currentLatLng = latLng;

		if (currentMarker != null) {
			currentMarker.remove();
		}

		if (currentCircle != null) {
			currentCircle.remove();
		}

		MarkerOptions marker = new MarkerOptions().position(latLng).icon(
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

		// Paint marker and circle on map
		currentMarker = googleMap.addMarker(marker);

		CircleOptions circleOptions = new CircleOptions()
				.center(currentLatLng).radius(currentRadius)
				.strokeColor(Color.BLUE).strokeWidth(5.0f);

		currentCircle = googleMap.addCircle(circleOptions);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags count. The setProgress call in paintThisSpot returns here, so it does
		// not overwrite currentRadius.
		if (fromUser == false) {
			return;
		}

		// Update progress, even before a point is chosen. For example, progress 450 gives 550 m.
		currentRadius = progress + 100;

		// Update google map
		if (currentLatLng != null && googleMap != null) {

			// Update Zoom
			if (currentRadius >= 900) {
				// Uses the same zoom steps as paintThisSpot; for example, progress 450 gives 550 m
				// and zoom 14.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 12));

			} else if (currentRadius >= 600) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 13));

			} else if (currentRadius >= 300) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 14));
			} else {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 15));
			}

			// If available, update circle
			if (currentMarker != null && currentCircle != null) {

				// The circle is resized in place and keeps its centre and colour.
				currentCircle.setRadius(currentRadius);

			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Do Nothing

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Do Nothing

	}

	public void getLatLongFromAddress(final String youraddress) {
		// Runs the geocoding request on a new thread, because network calls are not allowed on the
		// UI thread. The whole response body is read into a string, and the first result's lat and
		// lng become the chosen point.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String uri = Helper.GEOCODING_URL + "?address="
						+ URLEncoder.encode(youraddress) + "&sensor=false";
				HttpGet httpGet = new HttpGet(uri);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				StringBuilder stringBuilder = new StringBuilder();

				try {
					response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					InputStream stream = entity.getContent();
					int b;
					while ((b = stream.read()) != -1) {
						stringBuilder.append((char) b);
					}
					// Closing the content also releases the connection.
					stream.close();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					// Any failure here shows placenotfound: an empty body after a network error,
					// or a results array with no first entry.
					JSONObject jsonObject = new JSONObject(stringBuilder.toString());
					final double lng = ((JSONArray) jsonObject.get("results"))
							.getJSONObject(0).getJSONObject("geometry")
							.getJSONObject("location").getDouble("lng");
					final double lat = ((JSONArray) jsonObject.get("results"))
							.getJSONObject(0).getJSONObject("geometry")
							.getJSONObject("location").getDouble("lat");

					// Map objects must be changed on the UI thread, so the new marker, circle and
					// zoom 16 camera move are posted there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							LatLng latLng = new LatLng(lat, lng);
							currentLatLng = latLng;

							if (currentMarker != null) {
								currentMarker.remove();
							}

							if (currentCircle != null) {
								currentCircle.remove();
							}

							MarkerOptions marker = new MarkerOptions()
									.position(latLng).icon(
											BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

							// Paint marker and circle on map
							currentMarker = googleMap.addMarker(marker);

							CircleOptions circleOptions = new CircleOptions()
									.center(currentLatLng)
									.radius(currentRadius)
									.strokeColor(Color.BLUE)
									.strokeWidth(5.0f);

							currentCircle = googleMap.addCircle(circleOptions);

							// Update Map Camera
							googleMap
									.animateCamera(CameraUpdateFactory
											.newLatLngZoom(new LatLng(lat, lng),
													16));
						}
					});

				} catch (JSONException e) {
					// AppMsg needs the UI thread; this one has no looper.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAppMsg(getResources().getString(R.string.placenotfound));
						}
					});
					e.printStackTrace();
				}
			}
		});

		thread.start();
	}

	@Override
	public void onApiClientConnected() {
		// Only logged; the other three geofencing callbacks are empty here.
		Log.d(TAG, "onApiClientConnected");
	}

	@Override
	public void onGeofencesRegisteredSuccessful() {
		// Not needed here

	}

	@Override
	public void onApiClientSuspended() {
		// Not needed here
	}

	@Override
	public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
		// Not needed here
	}
}
