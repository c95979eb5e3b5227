/*
 * Builds a Wi-Fi spot form: a spinner of the SSIDs configured on the device, plus name and status
 * fields. save checks its inputs in a fixed order and shows the first problem as an AppMsg. A
 * valid form becomes a Spot ParseObject of type "wifi". It is saved to the server, then pinned
 * locally. Only after both steps succeed does it run Helper.checkWifiSpots and close the activity.
 * If either step fails, the activity stays open.
 */
package com.zalrelio.spottr;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.devspark.appmsg.AppMsg;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.zalrelio.spottr.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a Wi-Fi spot for one of the configured networks. The SSID is stored as WifiConfiguration
 * gives it, quotes included, which is the form Helper.checkWifiSpots looks for.
 */
public class WifiActivity extends AppCompatActivity {
    private static final String TAG = "WifiActivity";

    /**
     * Backs the spinner's adapter. It is filled once in onCreate and never changed afterwards.
     */
    private final List<String> ssids = new ArrayList<>();
    private Spinner networks;
    private EditText name;
    private EditText status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        networks = (Spinner) findViewById(R.id.wifi_networks);
        name = (EditText) findViewById(R.id.wifi_name);
        status = (EditText) findViewById(R.id.wifi_status);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null. The list then stays empty, the spinner has no
        // selection, and save reports wifi_missing.
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                ssids.add(configuration.SSID);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ssids);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networks.setAdapter(adapter);

        findViewById(R.id.wifi_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Only the first failing check is shown. The internet check comes last, so form errors are
        // reported even when offline.
        if (networks.getSelectedItem() == null) {
            showAppMsg(getString(R.string.wifi_missing), R.color.color_darker);
        } else if (name.getText().toString().matches("")) {
            showAppMsg(getString(R.string.spot_spotTitleMissing), R.color.color_darker);
        } else if (status.getText().toString().matches("")) {
            showAppMsg(getString(R.string.spot_spotStatusMissing), R.color.color_darker);
        } else if (!Helper.checkInternet(this)) {
            // Being offline is shown in red, while missing form fields use the darker colour.
            showAppMsg(getString(R.string.no_internet), R.color.red_pressed);
        } else {
            final ParseObject spot = new ParseObject(Helper.PARSEOBJ_SPOT);
            // The "user" pointer and the type are the two fields SpotListFragment filters on.
            spot.put("user", ParseUser.getCurrentUser());
            spot.put(Helper.SPOT_TYPE, "wifi");
            // The spinner item is the raw configuration SSID.
            spot.put("wifi", networks.getSelectedItem().toString());
            spot.put(Helper.SPOT_NAME, name.getText().toString());
            spot.put(Helper.SPOT_STATUS, status.getText().toString());
            spot.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // If the server save fails, nothing is pinned, so the spot never appears in
                    // the local lists.
                    if (!Helper.checkParseQueryError(TAG, e)) {
                        return;
                    }
                    // Pinning comes after the server save, so the local copy already carries the
                    // server's object id.
                    spot.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (Helper.checkParseQueryError(TAG, e)) {
                                Log.d(TAG, "wifi spot saved and pinned");
                                // This runs after the pin, so a check against the local datastore
                                // already sees the new spot.
                                Helper.checkWifiSpots(WifiActivity.this);
                                finish();
                            }
                        }
                    });
                }
            });
        }
    }

    private void showAppMsg(String message, int color) {
        AppMsg.makeText(this, message, new AppMsg.Style(AppMsg.LENGTH_LONG, color), R.layout.appmsg_layout).show();
    }
}
