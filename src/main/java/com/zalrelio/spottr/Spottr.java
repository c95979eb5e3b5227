package com.zalrelio.spottr;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.parse.Parse;

import greendao.DaoMaster;
import greendao.DaoSession;

/**
 * The application: opens the local database that the repositories use and connects Parse, with
 * its local datastore, to the server named in the string resources.
 */
public class Spottr extends Application {

    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();

        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "spottr-db", null).getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
