/*
 * Tests the profile fragment reached from the main drawer, and the preference screen. The helpers
 * open the profile at drawer position 3, press save with the main looper idled before and after,
 * and write a 40×40 PNG to serve as a picked or cropped photo. The tests cover the input checks
 * and saved fields, a photo taken from storage through the crop step and then replaced from
 * Facebook, and the preference that turns the own-status notification on and off.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrelio.spottr.util.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The profile (job 9) and the settings screen (job 10). */
public class ProfileTest extends BackendTest {

    /**
     * The main screen is settled first so the drawer has its rows, and the looper is idled after
     * the click so the profile views exist when the caller looks them up.
     */
    private static MainActivity openProfile() throws Exception {
        MainActivity main = openMain();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Idling before the click lets earlier posted work finish, and idling after lets anything the
     * save posts, such as the error dialog, appear.
     */
    private static void save(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settings_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compressing at quality 100 writes a real PNG that can be decoded; the same file is returned
     * so the call can be chained.
     */
    private static File png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void editsAreSavedAndMistakesReported() throws Exception {
        // Other exists only to own an email that Me later tries to take.
        JSONObject other = createUser("Other");
        final JSONObject me = createUser("Me");
        signIn(me);
        MainActivity main = openProfile();
        EditText name = (EditText) main.findViewById(R.id.settings_username);
        EditText email = (EditText) main.findViewById(R.id.settings_email);

        name.setText("");
        save(main);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_settings_missing_inputs_content), dialog.getContentView().getText().toString());

        name.setText("Mila");
        ((EditText) main.findViewById(R.id.settings_defaultspotname)).setText("flat");
        save(main);
        // One save carries both fields: the wait covers the name, and defspotname is then read
        // from the same server record.
        waitFor(() -> "Mila".equals(rest("GET", "/parse/users/" + me.getString("objectId"), null).getString("name")));
        assertEquals("flat", rest("GET", "/parse/users/" + me.getString("objectId"), null).getString("defspotname"));

        // Reusing another account's email must show the server's rejection as a toast.
        email.setText(other.getString("email"));
        save(main);
        waitFor(() -> "Email already taken".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoFromStorageThroughCropAndFromFacebook() throws Exception {
        final JSONObject me = createUser("Me");
        signIn(me);
        MainActivity main = openProfile();
        main.findViewById(R.id.settings_loadstorageimage).performClick();
        // The storage button starts a pick for a result, and the result is fed back with a file
        // URI that points to a real PNG.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picked = Uri.fromFile(png(new File(main.getCacheDir(), "picked.png")));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The picked image leads to a crop request with EXTRA_OUTPUT set; the test writes the PNG
        // to that path itself and returns RESULT_OK.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(output.getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        final String url = "/parse/users/" + me.getString("objectId");
        waitFor(() -> rest("GET", url, null).has("photo"));
        // The stored file name is kept so the Facebook step can be recognised by a changed name.
        String fromStorage = rest("GET", url, null).getJSONObject("photo").getString("name");

        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settings_loadfbimage).performClick();
        // The wait also needs the latest dialog to be closed, so the test does not end while that
        // dialog is still showing.
        waitFor(() -> !rest("GET", url, null).getJSONObject("photo").getString("name").equals(fromStorage)
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsScreenSwitchesTheOwnStatusNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SetPreferenceActivity settings = Robolectric.buildActivity(SetPreferenceActivity.class).setup().get();
        ListView list = settings.getListView();

        // The first preference row is the own-status switch, and one click turns it on in the
        // default shared preferences.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("own_status_notification", false));
        Helper.makeNotification(app, "Cafe", "coffee");
        // With the preference on, makeNotification posts one notification; after cancelAll and a
        // second click that turns it off, the same call posts none.
        assertEquals(1, shadowOf(notifications).size());

        notifications.cancelAll();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Helper.makeNotification(app, "Cafe", "coffee");
        assertEquals(0, shadowOf(notifications).size());
    }
}
