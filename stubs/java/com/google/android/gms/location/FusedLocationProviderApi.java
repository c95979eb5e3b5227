// Stand-in for Google Play services' fused location provider. The device position is whatever
// setMockLocation last set; each new position goes to the geofences and to maps showing my-location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;

public class FusedLocationProviderApi {
    private Location location;

    public Location getLastLocation(GoogleApiClient client) {
        return location;
    }

    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
        location = mockLocation;
        LocationServices.GeofencingApi.onLocationChanged(mockLocation);
        GoogleMap.onDeviceLocationChanged(mockLocation);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
