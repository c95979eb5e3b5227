/*
 * Signs in a new backend user, stores four follows for that user in the local repositories, places
 * a widget, and ticks rows in the widget's configuration screen. It then checks the rows that the
 * widget's row factory builds, what a tap on a row starts, and that signing out empties the
 * widget. The user, the widget id and the chosen follows link the screen, the service and the
 * factory.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.parse.ParseUser;
import com.zalrelio.spottr.widget.ConfigActivity;
import com.zalrelio.spottr.widget.WidgetProvider;
import com.zalrelio.spottr.widget.WidgetService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Date;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;
import greendao.UserRepository;

/** The home-screen widget (job 14). */
public class WidgetTest extends BackendTest {

    /**
     * Stores a user with id "u"+name and fields built from the name ("Ann" gives "AnnSpot" and
     * "AnnHome"), then follow "f"+name from me to that user with the given blacklist JSON.
     */
    private static void follows(Application app, String me, String name, String spot, String blacklist) {
        UserRepository.insertOrUpdate(app, new User("u" + name, name, null, "fb" + name, name + "Spot", name + " status",
                name + "Home", name + " default", spot, null, new Date(), new Date()));
        FollowRepository.insertOrUpdate(app, new Follow("f" + name, "u" + name, me, blacklist, false,
                new Date(), new Date(), new Date(), 0, false));
    }

    @Test
    public void checkedFollowsAreListedAndATapOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sign-in comes first because each follow points at the current user's object id, and the
        // final check depends on signing that user out.
        signIn(createUser("Me"));
        String me = ParseUser.getCurrentUser().getObjectId();
        follows(app, me, "Ann", "s1", "[]");
        follows(app, me, "Bob", "s2", "[{\"id\":\"s2\"}]");
        follows(app, me, "Cid", "s3", "[]");
        // A follow whose user is not stored yet is listed collapsed.
        FollowRepository.insertOrUpdate(app, new Follow("fDan", "uDan", me, "[]", false, new Date(), new Date(), new Date(), 0, false));
        // The Robolectric shadow places a widget for the provider and layout, and the id it
        // returns ties the config screen and the row factory to the same widget.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);

        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, configure).setup();
        ConfigActivity config = controller.get();
        ListView list = (ListView) config.findViewById(R.id.config_widget_list);
        // Rows whose name view is gone (Dan, whose user is not stored) are skipped, and every
        // other row but Cid's is ticked, so Ann and Bob are chosen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.row_config_widget_name).getVisibility() == View.GONE) continue;
            String name = ((TextView) row.findViewById(R.id.row_config_widget_name)).getText().toString();
            if (!name.equals("Cid")) ((CheckBox) row.findViewById(R.id.row_config_widget_checkbox)).setChecked(true);
        }
        // Done must store the choice and finish with RESULT_OK, which the factory then reads.
        config.findViewById(R.id.config_widget_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        // A factory built for the same widget id should list only the two ticked follows, Ann and
        // Bob.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals(2, rows.getCount());
        // Rows are keyed by the text of their name view, so the check does not depend on row
        // order.
        java.util.Map<String, View> shown = new java.util.HashMap<>();
        for (int i = 0; i < 2; i++) {
            RemoteViews remote = rows.getViewAt(i);
            // The host marks collection rows (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) before applying them.
            RemoteViews.class.getMethod("addFlags", int.class).invoke(remote, 2);
            View row = remote.apply(app, null);
            shown.put(((TextView) row.findViewById(R.id.row_widget_name)).getText().toString(), row);
        }
        // Ann's spot s1 is not in her blacklist, so her spot name is shown. Bob's blacklist lists
        // his own spot s2, and his row is expected to show his home name instead.
        assertEquals("@AnnSpot", ((TextView) shown.get("Ann").findViewById(R.id.row_widget_spotname)).getText().toString());
        assertEquals("@BobHome", ((TextView) shown.get("Bob").findViewById(R.id.row_widget_spotname)).getText().toString());

        // A tap: the host merges the row's fill-in intent into the list's click template.
        int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        // The row's click response is stored as a view tag under the framework's fillInIntent id,
        // and its fill-in intent is read from a private field by reflection.
        Object response = shown.get("Ann").findViewById(R.id.row_widget_root).getTag(fillInTag);
        Field fillInField = response.getClass().getDeclaredField("mFillIntent");
        fillInField.setAccessible(true);
        Intent fillIn = (Intent) fillInField.get(response);
        // FLAG_NO_CREATE looks up the template that the widget registered for ChatActivity instead
        // of making one, so the lookup is null if the widget registered none.
        PendingIntent template = PendingIntent.getActivity(app, 0, new Intent(app, ChatActivity.class), PendingIntent.FLAG_NO_CREATE);
        // Sending the template with the fill-in intent merges the row's extras into it, as the
        // host does on a tap.
        template.send(app, 0, fillIn);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The started chat gets the follow id and the followed user's id from the row's fill-in
        // intent.
        assertEquals("fAnn", opened.getStringExtra("id"));
        assertEquals("uAnn", opened.getStringExtra("userid"));

        // Signed out, a refresh leaves the widget empty.
        ParseUser.logOut();
        // The refresh reloads the rows, and with no current user the factory must report zero.
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
    }
}
