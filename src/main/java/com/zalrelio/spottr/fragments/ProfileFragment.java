/*
 * Lets the current Parse user edit their name, email, default spot name and status, and profile
 * photo. onCreateView injects the views and fills them from the user, and save writes the edits
 * back through saveUserNow. A photo comes either from the Facebook graph, fetched on a worker
 * thread, or from storage. crop opens the picker, beginCrop downscales the choice through
 * getBitmap and starts the cropper, and handleCrop uploads the result. One instance is cached on
 * MainActivity by get, which also sets the context field that every handler uses. A TUTORIAL
 * argument locks the drawer until a save succeeds.
 */
package com.zalrelio.spottr.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.appmsg.AppMsg;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.Helper;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ProfileFragment extends Fragment {
    /**
     * Used for logging and passed to Helper.checkParseQueryError.
     */
    private String TAG = "OpenRequestFragment";

    @InjectView(R.id.settings_ownimage)
    CircleImageView image;
    @InjectView(R.id.settings_username)
    EditText username;
    @InjectView(R.id.settings_email)
    EditText email;
    @InjectView(R.id.settings_defaultspotname)
    EditText defspotname;
    @InjectView(R.id.settings_defaultspotstatus)
    EditText defspotstatus;


    /**
     * Set by get or setContext and used by every handler and lifecycle method without a null
     * check, so it must be assigned before the fragment is shown.
     */
    private MainActivity context;

    /**
     * getBitmap resets this on each call and sets it only when it writes a downscaled JPEG.
     */
    String path = null;

    /**
     * Argument key; when the argument is true, the fragment runs as the tutorial step.
     */
    public static String TUTORIAL = "tutorial";

    /**
     * Shared by both photo flows; each flow shows a new dialog here, and its callbacks cancel
     * whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;

    @OnClick(R.id.settings_loadstorageimage)
    void crop(){
        Log.d(TAG, "crop now");
        // The picker is launched from the activity, so its result reaches the activity rather than
        // this fragment.
        Crop.pickImage(context);
    }

    @OnClick(R.id.settings_loadfbimage)
    void getFacebookProfilePicture(){
        // Read on the main thread before the worker starts; the id becomes part of the picture
        // URL.
        final String fbId = ParseUser.getCurrentUser().getString(Helper.USER_FACEBOOKID);
        // Indeterminate and not cancelable by the user; it is closed only by the error catches or
        // after the user save completes.
        progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.com_facebook_loading), true, false);
        // Android forbids network access on the main thread, so the download and encoding run on
        // this worker.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {

                    URL imageURL = new URL(Helper.FACEBOOK_GRAPH_URL + fbId + "/" + "picture?type=large");
                    Bitmap bitmap = BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The picture is re-encoded as PNG, for which the quality argument has no
                    // effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();


                    final ParseFile photo = new ParseFile("photo.jpeg", byteArray);
                    // The user is updated only after the file upload finishes, so the user record
                    // points at a stored file.
                    photo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.d(TAG, "image upload done");
                            // A file that was not stored is not put on the user.
                            if (e != null) {
                                progressDialog.cancel();
                                return;
                            }
                            ParseUser.getCurrentUser().put("photo", photo);
                            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Both the fragment's avatar and the drawer's profilePhoto are
                                    // refreshed whether or not the user save failed.
                                    Helper.setImageView(ParseUser.getCurrentUser(), image);
                                    Helper.setImageView(ParseUser.getCurrentUser(), context.profilePhoto);
                                    progressDialog.cancel();
                                }
                            });

                        }
                    });
                } catch (MalformedURLException e) {
                    progressDialog.cancel();
                    e.printStackTrace();
                } catch (IOException e) {
                    progressDialog.cancel();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @OnClick(R.id.settings_save)
    void save(){
        // The keyboard is hidden for each of the four fields, since any of them may hold focus.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(defspotname.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(defspotstatus.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);



        // All four fields must be non-empty; otherwise nothing is saved and a dialog reports the
        // missing inputs.
        if(!username.getText().toString().isEmpty() && !email.getText().toString().isEmpty() &&
                !defspotname.getText().toString().isEmpty() && !defspotstatus.getText().toString().isEmpty()) {

            // The sticky message stays until saveUserNow's callback cancels it.
            AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.color_darker);
            final AppMsg appMsg = AppMsg.makeText(context, "Saving Profile", style, R.layout.appmsg_layout);
            appMsg.setLayoutGravity(Gravity.BOTTOM);
            appMsg.setParent(R.id.main_fragment_container);
            appMsg.show();

            // only push the new defaults to the current status if the user still shows the old defaults
            boolean updateUser = false;
            // Compared before the new defaults are written. With old defaults "Home"/"Free" and a
            // current spot of "Home"/"Free", updateUser becomes true; a current spot name of "Gym"
            // leaves it false.
            if(ParseUser.getCurrentUser().getString(Helper.USER_DEFSPOTNAME).equals(ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME)) &&
            ParseUser.getCurrentUser().getString(Helper.USER_DEFSPOTSTATUS).equals(ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS))) {
                updateUser = true;
            }
            // These puts only change the local user object; nothing is sent until saveUserNow.
            ParseUser.getCurrentUser().put(Helper.USER_DEFSPOTSTATUS, defspotstatus.getText().toString());
            ParseUser.getCurrentUser().put(Helper.USER_DEFSPOTNAME, defspotname.getText().toString());
            ParseUser.getCurrentUser().setEmail(email.getText().toString());
            ParseUser.getCurrentUser().put(Helper.USER_NAME, username.getText().toString());

            // The editor is committed only on the tutorial success path in saveUserNow.
            SharedPreferences settings = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            saveUserNow(appMsg, editor, updateUser);
        }else{

            new MaterialDialog.Builder(context)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.cancel();
                        }
                    })
                    .content(R.string.dialog_settings_missing_inputs_content)
                    .build()
                    .show();
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public ProfileFragment(){}

    /**
     * The instance is created only on the first call; later calls reuse it and rebind context, so
     * it tracks the most recent activity.
     */
    public static ProfileFragment get(MainActivity context){
        if(context.profileFragment == null){
            context.profileFragment = new ProfileFragment();
        }
        context.profileFragment.context = context;
        return context.profileFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // Injection must follow inflation and come before any use of the view fields below.
        ButterKnife.inject(this, v);

        // Fields are refilled from the stored user on every view creation, so unsaved edits are
        // lost when the view is recreated.
        Helper.setImageView(ParseUser.getCurrentUser(), image);

        username.setText(ParseUser.getCurrentUser().getString(Helper.USER_NAME));
        email.setText(ParseUser.getCurrentUser().getEmail());
        defspotname.setText(ParseUser.getCurrentUser().getString(Helper.USER_DEFSPOTNAME));
        defspotstatus.setText(ParseUser.getCurrentUser().getString(Helper.USER_DEFSPOTSTATUS));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected fields so the fragment holds no destroyed views.
        ButterKnife.reset(this);
    }

    @Override
    public void onStart() {
        // Runs on every start while the flag is set, locking the drawer closed and fetching the
        // Facebook picture each time.
        if(getArguments() != null && getArguments().getBoolean(TUTORIAL, false)){
            context.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getFacebookProfilePicture();
        }
        super.onStart();
    }

    /**
     * Sends all pending puts from save in one request and handles the outcome on the callback.
     */
    private void saveUserNow(final AppMsg appMsg, final SharedPreferences.Editor editor, final boolean updateUser) {


        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                // The message is cancelled on success and on failure alike.
                appMsg.cancel();
                // On success, the status defaults are pushed only when updateUser is true. In
                // tutorial mode this also clears the tutorial flag and unlocks and rebuilds the
                // drawer before switching to the main fragment.
                if(Helper.checkParseQueryError(TAG, e)){
                    Helper.setImageView(ParseUser.getCurrentUser(), context.profilePhoto);

                    // With arguments present but the tutorial flag false, neither inner branch
                    // runs, so the status defaults are not pushed even when updateUser is true.
                    if(getArguments() != null) {
                        if (getArguments().getBoolean(TUTORIAL, false)) {
                            // Committed synchronously so the cleared flag is stored before the
                            // fragment switch.
                            editor.putBoolean("tutorialActive", false);
                            editor.commit();

                            if (updateUser)
                                Helper.updateStatusDefault(context);
                            context.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            context.setUpNavigationDrawer();
                            context.switchToFragment(MainFragment.get(context));
                        }
                    }else{
                        if (updateUser)
                            Helper.updateStatusDefault(context);
                    }

                }else{
                    // Email conflicts and invalid addresses get their own messages; every other
                    // error code gets the connection message.
                    if(e.getCode() == ParseException.EMAIL_TAKEN){
                        Toast.makeText(context, "Email already taken", Toast.LENGTH_SHORT).show();
                    }else if(e.getCode() == ParseException.INVALID_EMAIL_ADDRESS){
                        Toast.makeText(context, "Invalid email address", Toast.LENGTH_SHORT).show();
                    }else
                        Toast.makeText(context, "Couldn't save profile. Check internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Rebinds the activity without going through get.
     */
    public void setContext(MainActivity context) {
        this.context = context;
    }


    /**
     * The source is either the downscaled copy or the original URI. The destination is a fixed
     * cache file that each crop overwrites, and the cropper limits the output to a 150 by 150
     * square.
     */
    public void beginCrop(Uri data) {
        Uri source = getBitmap(data);

        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        new Crop(source).output(destination).withMaxSize(150, 150).asSquare().start(context);
    }

    public void handleCrop(int resultCode, Intent result) {

        // Only RESULT_OK uploads; RESULT_ERROR is logged, and any other code such as a cancel is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.save), true, false);
            image.setImageDrawable(null);
            final Uri newImage = Crop.getOutput(result);
            ContentResolver mContentResolver = context.getContentResolver();

            try {
                InputStream in;
                in = mContentResolver.openInputStream(newImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap newProfileImage = BitmapFactory.decodeStream(in, null, options);
                in.close();
                if(newProfileImage != null)
                    image.setImageBitmap(newProfileImage);

                InputStream iStream = context.getContentResolver().openInputStream(newImage);
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = iStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                iStream.close();
                byte[] newImageByte = byteBuffer.toByteArray();
                // The cropped file's bytes are uploaded as stored, without re-encoding.
                final ParseFile avatar = new ParseFile("avatar.jpeg", newImageByte);
                avatar.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.d(TAG, "image upload done");
                        // A file that was not stored is not put on the user.
                        if (e != null) {
                            progressDialog.cancel();
                            return;
                        }
                        ParseUser.getCurrentUser().put(Helper.USER_PHOTO, avatar);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Only the drawer photo is refreshed, since the fragment's image
                                // already shows the local bitmap.
                                Helper.setImageView(ParseUser.getCurrentUser(), context.profilePhoto);
                                progressDialog.cancel();
                            }
                        });
                    }
                });
            } catch (IOException e) {
                progressDialog.cancel();
                e.printStackTrace();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Log.e(TAG, "error");
        }
    }

    /**
     * Returns a URI for an image of about 600000 pixels or fewer, or null if reading fails.
     */
    private Uri getBitmap(Uri uri){
        ContentResolver mContentResolver = context.getContentResolver();
        try {

            InputStream in;
            in = mContentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are decoded here, and the stream is closed because decoding
            // consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int scale = 1;
            // Finds the smallest integer scale with width*height/scale² ≤ 600000. For 2000x1500
            // (3000000 px), scale 2 gives 750000 and scale 3 gives 333333, so the loop stops at 3.
            while (options.outWidth * options.outHeight * (1 / Math.pow(scale, 2)) > 600000) {
                scale++;
            }
            Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

            Bitmap resultBitmap = null;
            path = null;
            in = mContentResolver.openInputStream(uri);
            if (scale > 1) {
                // Backing off one step keeps the decoded image above the target; in the example
                // inSampleSize 2 decodes 1000x750, which is then shrunk exactly.
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                resultBitmap = BitmapFactory.decodeStream(in, null, options);

                // resize to desired dimensions
                int height = resultBitmap.getHeight();
                int width = resultBitmap.getWidth();
                Log.d(TAG, "1th scale operation dimenions - width: " + width + ", height: " + height);

                // Solves x*y = 600000 with x/y = width/height. For 1000x750, y = √450000 ≈ 670.8
                // and x ≈ 894.4, and the casts truncate this to 894x670, or 598980 px.
                double y = Math.sqrt(600000
                        / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, (int) x,
                        (int) y, true);
                resultBitmap.recycle();
                resultBitmap = scaledBitmap;

                // Written to a fixed file in the app's files directory, overwritten on each call;
                // uri is replaced with that file's URI.
                File outputDir = new File(context.getFilesDir().getAbsolutePath(), "compressssed.jpeg");
                FileOutputStream out = new FileOutputStream(outputDir);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                path = outputDir.getPath();
                uri = Uri.parse(outputDir.toURI().toString());

                System.gc();
            } else {

                // An image already within the limit is decoded only for the size log, and the
                // original URI is returned.
                resultBitmap = BitmapFactory.decodeStream(in);
            }
            in.close();

            Log.d(TAG, "bitmap size - width: " + resultBitmap.getWidth() + ", height: " +
                    resultBitmap.getHeight());
        } catch (IOException e) {
            // On failure, the error is logged and null is returned.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return  uri;
    }
}
