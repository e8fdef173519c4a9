// Stand-in for the Uber SDK (a ride service; not served by any registry): a ride's pickup and
// drop-off.
package com.uber.sdk.android.rides;

public class RideParameters {
    final Place pickup;
    final Place dropoff;

    private RideParameters(Builder builder) {
        this.pickup = builder.pickup;
        this.dropoff = builder.dropoff;
    }

    static final class Place {
        final double latitude;
        final double longitude;
        final String nickname;
        final String address;

        Place(double latitude, double longitude, String nickname, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.nickname = nickname;
            this.address = address;
        }
    }

    public static class Builder {
        private Place pickup;
        private Place dropoff;

        public Builder setPickupLocation(double latitude, double longitude, String nickname,
                String address) {
            pickup = new Place(latitude, longitude, nickname, address);
            return this;
        }

        public Builder setDropoffLocation(double latitude, double longitude, String nickname,
                String address) {
            dropoff = new Place(latitude, longitude, nickname, address);
            return this;
        }

        public RideParameters build() {
            return new RideParameters(this);
        }
    }
}
