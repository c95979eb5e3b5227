/*
 * Handles the widget's configuration screen, started by the widget host with the new widget's id.
 * The result stays canceled unless done runs, so backing out or having no signed-in user cancels
 * the widget. The list shows the current user's chat follows. Each checkbox saves its Follow as it
 * changes. done then builds the widget's views for this id, tells the list to reload, and returns
 * RESULT_OK with the id.
 */
package com.zalrelio.spottr.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.adapter.ConfigWidgetAdapter;

import greendao.FollowRepository;

/**
 * The widget's configuration: the adapter's checkboxes choose which follows the widget lists;
 * done updates the widget and hands its id back to the launcher.
 */
public class ConfigActivity extends AppCompatActivity {

    /**
     * Stays invalid if the host's intent carries no widget id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without done cancels adding the widget.
        setResult(RESULT_CANCELED);
        // The follow list is keyed by the current user's id, so without a user there is nothing to
        // configure.
        if (ParseUser.getCurrentUser() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_config_widget);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        ListView list = (ListView) findViewById(R.id.config_widget_list);
        list.setAdapter(new ConfigWidgetAdapter(this, FollowRepository.getChatFollows(this, ParseUser.getCurrentUser().getObjectId())));

        findViewById(R.id.config_widget_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void done() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Calls onUpdate directly, so the remote adapter and the chat click template are bound
        // before the host shows the widget.
        new WidgetProvider().onUpdate(this, manager, new int[]{appWidgetId});
        // Makes the list re-read the widget flags the checkboxes have already saved.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        // The widget host expects the widget id back in a RESULT_OK result to keep the widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
