/*
 * Tests the location-spot screen: creating a spot from a map tap, searching an address, and
 * editing and deleting a spot. It also covers the My spots tabs in the main screen. The map helper
 * reads the screen's GoogleMap through getMapAsync after settle(), and the click helper idles the
 * main looper on both sides of each click. Results are checked in three places: the server Spot
 * class queried by name, the Parse local datastore, and the geofence ids registered with the
 * mocked Play services.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Location spots (job 8). */
public class SpotTest extends BackendTest {

    /**
     * The map is captured into a one-element array because a lambda cannot assign a local
     * variable. map[0] is read straight after getMapAsync, so the helper depends on the callback
     * having run by then; if it has not, null is returned.
     */
    private static GoogleMap map(LocationSpotActivity activity) throws Exception {
        settle();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.spots_fragment_map))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Idling before lets earlier posted work finish, and idling after lets the click's posted
     * results, such as messages or dialogs, appear.
     */
    private static void click(LocationSpotActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The where clause is the JSON {"name": name}, URL-encoded, and the results array is returned;
     * callers pass unique names so only their own spot matches.
     */
    private static JSONArray serverSpots(String name) throws Exception {
        return rest("GET", "/parse/classes/Spot?where=" + java.net.URLEncoder.encode(
                new JSONObject().put("name", name).toString(), "UTF-8"), null).getJSONArray("results");
    }

    @Test
    public void newLocationSpotFromAMapTap() throws Exception {
        signIn(createUser("Me"));
        final LocationSpotActivity activity = Robolectric.buildActivity(LocationSpotActivity.class).setup().get();
        GoogleMap map = map(activity);
        // The tap sets the spot's centre, but saving is still refused while the name is empty.
        map.click(new LatLng(40.1, 20.2));

        click(activity, R.id.spots_fragment_saveSpot);
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.spot_spotTitleMissing)));

        SeekBar radius = (SeekBar) activity.findViewById(R.id.spots_fragment_radiusSeekbar);
        // The listener is called directly with progress 450, and the saved radius below is 550,
        // which is 100 more than the bar's progress.
        activity.onProgressChanged(radius, 450, true);
        final String name = unique("Library");
        ((EditText) activity.findViewById(R.id.spots_fragment_name)).setText(name);
        ((EditText) activity.findViewById(R.id.spots_fragment_status)).setText("reading");
        click(activity, R.id.spots_fragment_saveSpot);

        // The screen finishes after a successful save, so the server lookup runs only after that.
        waitFor(activity::isFinishing);
        JSONObject saved = serverSpots(name).getJSONObject(0);
        assertEquals(550, saved.getInt("radius"));
        assertEquals("location", saved.getString("type"));
        assertEquals(40.1, saved.getJSONObject("location").getDouble("latitude"), 1e-9);
        ParseQuery<ParseObject> pinned = ParseQuery.getQuery("Spot");
        pinned.fromLocalDatastore();
        assertEquals(name, pinned.get(saved.getString("objectId")).getString("name"));
        // Saving also registers a geofence under the spot's objectId.
        assertTrue(LocationServices.GeofencingApi.getRegisteredIds().contains(saved.getString("objectId")));
    }

    /**
     * Opens the search dialog, enters the place and confirms; the result arrives later, which is
     * why the caller waits.
     */
    private static void search(LocationSpotActivity activity, String place) {
        click(activity, R.id.fragment_newspot_search);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.dialog_searchplace_place)).setText(place);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void addressSearchMovesTheMarker() throws Exception {
        signIn(createUser("Me"));
        final LocationSpotActivity activity = Robolectric.buildActivity(LocationSpotActivity.class).setup().get();
        final GoogleMap map = map(activity);

        search(activity, "Berlin");
        waitFor(() -> map.getMarkers().size() == 1);
        // Berlin resolves to about 52.52, 13.41, and the 0.01 degree tolerance allows for the
        // exact point returned; the camera is moved to the same place.
        assertEquals(52.52, map.getMarkers().get(0).getPosition().latitude, 0.01);
        assertEquals(13.41, map.getMarkers().get(0).getPosition().longitude, 0.01);
        assertEquals(52.52, map.getCameraTarget().latitude, 0.01);

        search(activity, "Nowhereville Qqq");
        // A place with no result shows the placenotfound text.
        waitFor(() -> shownTexts(activity).contains(activity.getString(R.string.placenotfound)));
    }

    @Test
    public void editAndDeleteASpot() throws Exception {
        JSONObject me = createUser("Me");
        signIn(me);
        String name = unique("Park");
        final String id = pinnedSpot(me, new JSONObject().put("type", "location").put("name", name).put("status", "walking")
                .put("radius", 300).put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 41.0).put("longitude", 21.0)));
        // Passing ARG_ID opens the screen for this pinned spot; the add menu test below shows that
        // creating a spot passes no ARG_ID.
        Intent edit = new Intent().putExtra(LocationSpotActivity.ARG_ID, id);
        final LocationSpotActivity activity = Robolectric.buildActivity(LocationSpotActivity.class, edit).setup().get();
        GoogleMap map = map(activity);
        assertEquals(name, ((EditText) activity.findViewById(R.id.spots_fragment_name)).getText().toString());
        // The stored radius is drawn as exactly one circle of radius 300.
        assertEquals(1, map.getCircles().size());
        assertEquals(300, map.getCircles().get(0).getRadius(), 0);

        click(activity, R.id.spots_fragment_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A confirmed delete must remove the spot from the server, the local datastore and the
        // geofences.
        waitFor(() -> serverSpots(name).length() == 0);
        // After the server wait, settle() lets the local unpin and the geofence removal finish
        // before they are checked.
        settle();
        ParseQuery<ParseObject> pinned = ParseQuery.getQuery("Spot");
        pinned.fromLocalDatastore();
        assertEquals(0, pinned.count());
        assertFalse(LocationServices.GeofencingApi.getRegisteredIds().contains(id));
    }

    @Test
    public void mySpotsTabsListBothKindsAndOpenALocationSpot() throws Exception {
        JSONObject me = createUser("Me");
        signIn(me);
        pinnedSpot(me, new JSONObject().put("type", "wifi").put("wifi", "\"Net\"").put("name", "Desk").put("status", "typing"));
        String park = pinnedSpot(me, new JSONObject().put("type", "location").put("name", "Park").put("status", "walking").put("radius", 200)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 42.0).put("longitude", 22.0)));
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
        // Drawer position 2 opens My spots, whose first tab lists the Wi-Fi spots.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        settle();
        ListView wifi = (ListView) main.mywifispotsFragment.getView();
        assertEquals(java.util.Collections.singletonList("Desk"), rowTexts(wifi, R.id.row_spot_name));

        // The first child of the tab strip holds the tab views, and child 1 is the location tab.
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        settle();
        ListView locations = (ListView) main.mylocationspotsFragment.getView();
        assertEquals(java.util.Collections.singletonList("Park"), rowTexts(locations, R.id.row_spot_name));
        // A row that showed the wifi spot, reused for the location spot, loses the wifi icon.
        android.view.View reused = locations.getAdapter().getView(0, wifi.getAdapter().getView(0, null, wifi), locations);
        // The recycled row must now show the grey spot icon, checked by the resource the drawable
        // was created from.
        assertEquals(R.drawable.ic_notification_spottr_grey, shadowOf(((android.widget.ImageView) reused.findViewById(R.id.row_spot_image)).getDrawable()).getCreatedFromResId());
        assertTrue(tabs.getChildAt(1).isSelected());

        // Clicking a location spot opens LocationSpotActivity with that spot's id as ARG_ID.
        locations.performItemClick(locations.getChildAt(0), 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationSpotActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(park, edit.getStringExtra(LocationSpotActivity.ARG_ID));

        android.view.MenuItem add = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.main_activity_toolbar)).getMenu().getItem(0);
        assertEquals(main.getString(R.string.action_addspot), add.getTitle().toString());
        // The toolbar's first menu item is Add spot, and selecting it opens the same activity with
        // no ARG_ID.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, add);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationSpotActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(null, create.getStringExtra(LocationSpotActivity.ARG_ID));

        // Recreated by the system, as on a rotation, the screen builds again.
        screen.recreate();
        // Pending work is run so that any error from rebuilding the screen is thrown inside the
        // test.
        settle();
    }
}
