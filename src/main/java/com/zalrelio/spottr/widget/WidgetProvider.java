package com.zalrelio.spottr.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zalrelio.spottr.ChatActivity;
import com.zalrelio.spottr.R;

/**
 * The home-screen widget: a list of the followed users chosen in ConfigActivity, served by
 * WidgetService; a row opens that chat.
 */
public class WidgetProvider extends AppWidgetProvider {

    public static final String WIDGET_SHOW_CHANGED = "com.zalrelio.spottr.widget.WIDGET_SHOW_CHANGED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent service = new Intent(context, WidgetService.class);
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Makes the intent unique per widget, so each widget gets its own factory.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setRemoteAdapter(R.id.widget_list, service);

            // The rows' fill-in intents add the follow's "id" and "userid".
            Intent chat = new Intent(context, ChatActivity.class);
            PendingIntent template = PendingIntent.getActivity(context, 0, chat, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widget_list, template);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (WIDGET_SHOW_CHANGED.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }
}
