/*
 * Listens for location updates and passes the first fix it receives, with the stored context and
 * messenger, to LocationService.geocodeForward; the status and provider callbacks do nothing.
 */
package net.elnolor.replica;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Messenger;

import net.elnolor.replica.services.LocationService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateLocation implements LocationListener {
    private static final Logger logger = LoggerFactory.getLogger(S.log.locationService);
    protected Location location;
    protected Context context;
    protected Messenger messenger;

    public AggregateLocation(Context context, Messenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is kept and geocoded, because nothing here resets location; every
        // later update is ignored, so one instance serves one lookup.
        if (this.location == null) {
            this.location = location;
            LocationService.geocodeForward(context, messenger, location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
