/*
 * Finds a zone for a device location and reports the outcome to a caller's Messenger.
 * geocodeForward starts the service with the location and the reply Messenger. onHandleIntent
 * reverse-geocodes up to five addresses, collects their postal and country codes, filters the raw
 * ZONES XML with them, stores the first matching zone's name in RSSManager and replies with
 * success or failure. The static start and stop methods register and remove an AggregateLocation
 * listener on the location providers.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.AggregateLocation;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.parser.ZoneParser;
import net.elnolor.utils.Resource;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends IntentService {

    private final static Logger logger = LoggerFactory.getLogger(S.log.locationService);

	public final static boolean debug = false;

	public interface Command {
		public static final String COMMAND = "COMMAND";
		public static final String LOCATION = "LOCATION";
		public static final String REPLY_TO = "REPLY_TO";
		public final static int GEOCODE_FORWARD = 1;
	}

	RSSManager rssMng;

	@Override
	public void onCreate() {
		super.onCreate();
		rssMng = RSSManager.getInstance(this);
	}

	public LocationService() {
		super("net.elnolor.replica.services.LocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown or missing commands read as -1 and are ignored.
		int command = intent.getIntExtra(Command.COMMAND, -1);
		switch(command) {
		case Command.GEOCODE_FORWARD:
			Geocoder geocoder = new Geocoder(this);
			final Location location = intent.getParcelableExtra(Command.LOCATION);
            Messenger messenger = intent.getParcelableExtra(Command.REPLY_TO);
			try {
				// Turns coordinates into at most five addresses; a null result is treated as an
				// empty list.
				List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
				if(list == null)
					list = new ArrayList<Address>();

				final List<String> postalCodes = new ArrayList<String>();
				final List<String> countryCodes = new ArrayList<String>();
				for(Address address: list) {
					if(address == null)
						continue;

                    String postalCode = address.getPostalCode();
                    String countryCode = address.getCountryCode();
                    // Empty or null codes are skipped, so each list holds only usable values.
                    if(!TextUtils.isEmpty(postalCode))
                        postalCodes.add(postalCode);

                    if(!TextUtils.isEmpty(countryCode))
                        countryCodes.add(countryCode);
				}

				// Without any code the XML is not parsed and failure is reported.
				if(postalCodes.size() > 0 || countryCodes.size() > 0) {
                    ZoneParser zoneParser = ZoneParser.parseZonesXml(getResources().openRawResource(Resource.ZONES.getIdentifier(this)),  new ZoneParser.Filter() {
						@Override
						public boolean applyOnPostalCode(String postalCode) {
							boolean result = false;
							if(postalCodes.size() == 0)
								return false;

							for(String code: postalCodes) {
								// Each '#' in the zone's postal pattern stands for one digit, and
								// the trailing .* allows any suffix: pattern 75### becomes
								// 75[\d][\d][\d].*, which matches 75011 but not 7501.
								String regex = postalCode.replace("#", "[\\d]") + ".*";
								if(result = code.matches(regex))
									break;
							}

							return result;
						}
						@Override
						public boolean applyOnCountryCode(String countryCode) {
							boolean result = false;
							if(countryCodes.size() == 0)
								return false;

							// Here the zone's country code is the regex and must match a whole
							// address code, so FR matches FR but not FRA.
							for(String code: countryCodes)
								if(result = code.matches(countryCode))
									break;

							return result;
						}
					});

                    if(zoneParser != null && zoneParser.getZones().size() > 0) {
                        // Only the first zone the filter kept is used, even if several match.
                        ZoneParser.Zone zone =  zoneParser.getZones().get(0);
                        rssMng.setZone(zone.getName());
                        send(messenger, DownloaderMessage.SELECTING_ZONE_IS_SUCCEEDED);
                    } else {
                        send(messenger, DownloaderMessage.SELECTING_ZONE_IS_FAILED);
                    }
				} else {
                    send(messenger, DownloaderMessage.SELECTING_ZONE_IS_FAILED);
				}
			} catch (IOException exception) {
				// Geocoder I/O failures are logged and reported as failure rather than thrown.
				logger.warn("Can't get addresses", exception);
                send(messenger, DownloaderMessage.SELECTING_ZONE_IS_FAILED);
			}
			break;
		}
	}

    /**
     * Sends a bare message with only what set; a RemoteException, such as one from a dead
     * receiving process, is logged and dropped.
     */
    protected void send(Messenger messenger, int what) {
        Message message = Message.obtain();
        message.what = what;
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            logger.warn("", e);
        }
    }

	public static void geocodeForward(Context context, Messenger replyTo, Location location) {
		Intent intent = new Intent(context, LocationService.class);
		intent.putExtra(Command.COMMAND, Command.GEOCODE_FORWARD);
		intent.putExtra(Command.LOCATION, location);
        intent.putExtra(Command.REPLY_TO, replyTo);
		context.startService(intent);
	}

	public static boolean startTrackingLocation(Context context, AggregateLocation aggregateLocation) {

        boolean result = false;
        // Both coarse and fine location must be granted; otherwise nothing is registered and false
        // is returned.
        boolean hasPermissions = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        if(!hasPermissions) {
            logger.warn("access denied to location manager");
        } else {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Zero minimum time and distance ask for every update the provider produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.f, aggregateLocation);
                result = true;

                logger.debug("register a gsp listener");
            }

            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.f, aggregateLocation);
                // Both providers may be registered at once, feeding the same listener; the result
                // is true if at least one is enabled.
                result = true;

                logger.debug("register a network listener");
            }
        }

		return result;
	}

	public static void stopTrackingLocation(Context context, AggregateLocation aggregateLocation) {
		// A null listener is ignored.
		if(aggregateLocation != null) {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(aggregateLocation);

			logger.debug("cancel a location listener");
		}
	}
}
