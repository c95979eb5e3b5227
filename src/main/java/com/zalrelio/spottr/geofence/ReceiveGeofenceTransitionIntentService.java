/*
 * Forms the base of a geofence-event service. As an IntentService, it handles each delivered
 * intent on a worker thread, one at a time. onHandleIntent parses the event and routes errors to
 * onError. Otherwise it collects the triggering request ids and calls onEnteredGeofences or
 * onExitedGeofences. Subclasses supply only those three handlers.
 */
package com.zalrelio.spottr.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Receives the geofence events of Play services and hands the triggering request ids on by
 * transition.
 */
public abstract class ReceiveGeofenceTransitionIntentService extends IntentService {

    public ReceiveGeofenceTransitionIntentService() {
        // The name labels the worker thread.
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent that yields no event is ignored, and no handler runs.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();
        String[] ids = new String[geofences.size()];
        // The ids keep the order of the triggering geofences.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        int transition = event.getGeofenceTransition();
        // Any other transition, such as dwell, reaches neither handler.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(ids);
        }
    }

    protected abstract void onEnteredGeofences(String[] triggeringGeofencesIds);

    protected abstract void onExitedGeofences(String[] triggeringGeofencesIds);

    protected abstract void onError(int errorCode);
}
