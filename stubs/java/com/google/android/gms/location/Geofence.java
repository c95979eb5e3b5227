// Stand-in for Google Play services' location API: a circular region with the transitions to report.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;

    private Geofence(Builder b) {
        requestId = b.requestId;
        transitionTypes = b.transitionTypes;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
    }

    public String getRequestId() {
        return requestId;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    /** Whether the point lies within the circle. */
    boolean contains(double lat, double lng) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, lat, lng, distance);
        return distance[0] <= radius;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * No fields are checked in this stub, unlike Play services, whose build() throws
         * IllegalArgumentException when the request id, region, transitions or expiration is not
         * set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
