/*
 * Hands each widget collection request to a new ListProvider, built from the application context
 * and the intent carrying the widget id.
 */
package com.zalrelio.spottr.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service to set the RemoteViewsFactory.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        return new ListProvider(this.getApplicationContext(), intent);
    }

}
