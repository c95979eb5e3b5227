/*
 * Tests how the signed-in user's spotname on the server follows the device through geofence entry
 * and exit, a Wi-Fi connection, saving a Wi-Fi spot, the periodic alarm tick and boot. Each test
 * starts from a fresh user made in the @Before method and pins spots for that user. It then fakes
 * the platform input through Robolectric shadows or the mocked Play services and reads the result
 * back over REST with spotname(). Results are awaited rather than asserted at once, except in the
 * incognito case, where the name must stay unchanged.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.zalrelio.spottr.geofence.GeofencingReceiver;
import com.zalrelio.spottr.util.Helper;
import com.zalrelio.spottr.util.MyBootreceiver;
import com.zalrelio.spottr.util.MyLocationReceiver;
import com.zalrelio.spottr.util.MyStartServiceReceiver;
import com.zalrelio.spottr.util.MyWifiReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The status that follows the user's place (job 13), and the Wi-Fi spot screen (job 8). */
public class PlaceStatusTest extends BackendTest {
    /**
     * The Robolectric application, used in every test for system services, shared preferences and
     * receiver calls.
     */
    private Application app;
    private JSONObject me;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        me = createUser("Me");
        signIn(me);
    }

    /**
     * Reads spotname from the server's copy of the user, so each check sees the value only once it
     * has reached the backend.
     */
    private String spotname() throws Exception {
        return rest("GET", "/parse/users/" + me.getString("objectId"), null).getString("spotname");
    }

    /**
     * Builds a location spot with radius 200 around the given point, pins it for this user through
     * pinnedSpot, and returns its id.
     */
    private String locationSpot(String name, double lat, double lng) throws Exception {
        return pinnedSpot(me, new JSONObject().put("type", "location").put("name", name).put("status", "here").put("radius", 200)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng)));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("mock");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Moves the device; the geofence event goes to the service Play services starts. */
    private void moveTo(double lat, double lng) {
        // A GoogleApiClient is built only to make the call; the geofence intent this queues is
        // then run through a GeofencingReceiver built by hand.
        LocationServices.FusedLocationApi.setMockLocation(new GoogleApiClient.Builder(app).build(), at(lat, lng));
        Intent event = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GeofencingReceiver.class, event).create().handleIntent();
    }

    /**
     * Makes the device look joined to ssid in two places, the WifiManager's current network and a
     * connected TYPE_WIFI NetworkInfo. The SSID keeps its quotes, the same form the spots store in
     * their wifi field.
     */
    private void connectWifi(String ssid) {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = ssid;
        network.status = WifiConfiguration.Status.CURRENT;
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(network);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @Test
    public void enteringAndLeavingAGeofenceSetsTheStatus() throws Exception {
        String id = locationSpot("Campus", 30.0, 10.0);
        // A providers-changed broadcast leads to the pinned spot being registered as a geofence,
        // and the wait makes sure the fence exists before the first move.
        new MyLocationReceiver().onReceive(app, new Intent("android.location.PROVIDERS_CHANGED"));
        waitFor(() -> LocationServices.GeofencingApi.getRegisteredIds().contains(id));
        // Starting one degree north, about 111 km away, puts the device clearly outside, so the
        // next move is an entry.
        moveTo(31.0, 10.0);

        // 30.0005 is about 55 m north of the centre and inside the radius of 200, so this entry
        // sets Campus.
        moveTo(30.0005, 10.0);
        waitFor(() -> "Campus".equals(spotname()));
        // 30.01 is about 1.1 km away, well outside the radius, and the exit puts the name back to
        // home.
        moveTo(30.01, 10.0);
        waitFor(() -> "home".equals(spotname()));
    }

    @Test
    public void wifiReceiverSetsTheSpotOfTheConnectedNetwork() throws Exception {
        pinnedSpot(me, new JSONObject().put("type", "wifi").put("wifi", "\"OfficeNet\"").put("name", "Office").put("status", "working"));
        connectWifi("\"OfficeNet\"");
        // The intent carries no extras, so the spot can only be found from the network faked
        // above.
        new MyWifiReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "Office".equals(spotname()));
    }

    @Test
    public void wifiSpotSavedForTheConnectedNetworkBecomesTheStatus() throws Exception {
        connectWifi("\"HomeNet\"");
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        activity.findViewById(R.id.wifi_save).performClick();
        // Idling lets the refusal message post before shownTexts reads the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.spot_spotTitleMissing)));
        ((EditText) activity.findViewById(R.id.wifi_name)).setText("Sofa");
        ((EditText) activity.findViewById(R.id.wifi_status)).setText("relaxing");
        activity.findViewById(R.id.wifi_save).performClick();
        waitFor(() -> "Sofa".equals(spotname()));
        // A successful save closes the screen, which is checked only after the new name has
        // reached the server.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmTickUpdatesWithTheStoredLocationSpotUnlessIncognito() throws Exception {
        String id = locationSpot("Library", 33.0, 12.0);
        // Incognito and location status are both on, and Library is stored as the current location
        // spot.
        app.getSharedPreferences(Helper.SHAREDPREFS, 0).edit().putBoolean(Helper.SHAREDPREFS_INCOGNITO, true)
                .putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, true).putString(Helper.LOCATION_SPOT_ID, id).commit();
        new MyStartServiceReceiver().onReceive(app, new Intent());
        settle();
        // settle() is used instead of waitFor because nothing should change here; the name stays
        // home.
        assertEquals("home", spotname());

        // Only incognito is turned off; the other two preferences remain from the first commit.
        app.getSharedPreferences(Helper.SHAREDPREFS, 0).edit().putBoolean(Helper.SHAREDPREFS_INCOGNITO, false).commit();
        new MyStartServiceReceiver().onReceive(app, new Intent());
        waitFor(() -> "Library".equals(spotname()));
    }

    @Test
    public void bootSetsTheAlarmAndRegistersTheGeofences() throws Exception {
        String id = locationSpot("Gym", 34.0, 13.0);
        new MyBootreceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> LocationServices.GeofencingApi.getRegisteredIds().contains(id));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 5 × 60 × 1000 = 300000 ms, and its PendingIntent targets the
        // same receiver whose tick is tested above.
        assertEquals(5 * 60 * 1000, alarm.interval);
        assertEquals(MyStartServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
