// Stand-in for Google Play services' geofencing service on the device: it keeps the registered
// geofences with their PendingIntent and, when the device position (FusedLocationApi.setMockLocation)
// crosses one, sends that PendingIntent with the event that GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Registered(Geofence geofence, PendingIntent intent, boolean inside) {
            this.geofence = geofence;
            this.intent = intent;
            this.inside = inside;
        }
    }

    private final Map<String, Registered> fences = new LinkedHashMap<>();
    private Context context;

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        context = client.getContext().getApplicationContext();
        Location here = LocationServices.FusedLocationApi.getLastLocation(client);
        for (Geofence geofence : request.getGeofences()) {
            boolean inside = here != null && geofence.contains(here.getLatitude(), here.getLongitude());
            fences.put(geofence.getRequestId(), new Registered(geofence, intent, inside));
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String id : requestIds) {
            fences.remove(id);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /** The request ids of the geofences that are registered now. */
    public List<String> getRegisteredIds() {
        // Play services' GeofencingApi has no such method; only this stub can list what is
        // registered.
        return new ArrayList<>(fences.keySet());
    }

    /**
     * Only enter and exit are reported in this stub; Play services also reports dwell transitions
     * when a geofence asks for them.
     */
    void onLocationChanged(Location location) {
        for (Iterator<Registered> it = new ArrayList<>(fences.values()).iterator(); it.hasNext(); ) {
            Registered r = it.next();
            boolean inside = r.geofence.contains(location.getLatitude(), location.getLongitude());
            if (inside == r.inside) {
                continue;
            }
            r.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((r.geofence.getTransitionTypes() & transition) == 0) {
                continue;
            }
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_IDS, new String[]{r.geofence.getRequestId()});
            try {
                r.intent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                fences.remove(r.geofence.getRequestId());
            }
        }
    }
}
