/*
 * Checks what a signed-in user sees when the main screen opens: a drawer with four entries, the
 * feed fragment attached, and the user's own spot line.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BackendTest {

    @Test
    public void signedInUserSeesFeedAndDrawer() throws Exception {
        JSONObject user = createUser("Mia");
        signIn(user);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        assertEquals(4, drawer.getAdapter().getCount());
        // The view for row 0 is passed back as convertView for row 1, so the adapter must
        // overwrite the recycled text with Followers.
        android.view.View reused = drawer.getAdapter().getView(1, drawer.getAdapter().getView(0, null, drawer), drawer);
        assertEquals("Followers", ((TextView) reused.findViewById(R.id.row_drawer_text)).getText().toString());
        assertTrue(activity.mainFragment.isAdded());
        // The own spot line joins the user's name and current spot name with @.
        assertEquals("Mia@home", ((TextView) activity.findViewById(R.id.fragment_main_myspotname)).getText().toString());
    }
}
