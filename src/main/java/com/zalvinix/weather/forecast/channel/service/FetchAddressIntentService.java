/*
 * Reverse-geocodes the Location extra to one address and builds a full and a short text from its
 * lines. It sends the one chosen by WeatherUtils.isShowFullAddress with code 0. Each geocoded
 * place is saved through CityDataHelper, keyed by coordinates rounded to four decimals.
 * fetchAddressFromCache reuses those saves when the geocoder fails, finds nothing or a later step
 * throws. Code 1 with "No address found" is sent only when the cache has no match either.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zalvinix.weather.forecast.channel.format.CityDataHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This service fetches the address of a location (if available). It calls a
 * {@link ResultReceiver} to deliver success and failure messages, which
 * includes a human-readable address.
 */
public class FetchAddressIntentService extends IntentService {


    /**
     * Must be assigned before any deliverResult call, since every delivery sends through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super(FetchAddressIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored without any delivery.
        if (intent == null) return;
        try {
            // Without this extra, reading the coordinates throws outside the narrow catches below.
            // The fallback to the cache then throws too, and the outer catch swallows it, so
            // nothing is delivered.
            Location locationData = intent.getParcelableExtra("com.zalvinix.weather.forecast.channel.LOCATION_DATA_EXTRA");
            List<Address> addresses = null;
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Receiver that gets the result.
                resultReceiver = intent.getParcelableExtra("com.zalvinix.weather.forecast.channel.RECEIVER");

                try {
                    // Asks for at most one result. I/O failures and invalid coordinates leave
                    // addresses null, which leads to the cache lookup.
                    addresses = geocoder.getFromLocation(
                            locationData.getLatitude(),
                            locationData.getLongitude(),
                            1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                }
                // This pattern rounds to at most four decimals and drops trailing zeros, so
                // 21.028511 becomes 21.0285 and 105.5 stays 105.5. fetchAddressFromCache uses the
                // same pattern, so saved and looked-up keys match.
                DecimalFormat coordinateFormatter = new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    fetchAddressFromCache(locationData);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> addressShortFragments = new ArrayList<>();

                    // An exception while reading lines keeps the lines collected up to that point.
                    try {
                        // Collect the address lines, the first one included.

                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception previous_error) {

                    }
                    int size = addressFragments.size();
                    // The short form is the last two lines; with two lines or fewer it is all of
                    // them.
                    if (size > 2) {
                        addressShortFragments.add(addressFragments.get(size - 2));
                        addressShortFragments.add(addressFragments.get(size - 1));
                    } else {
                        addressShortFragments.addAll(addressFragments);
                    }


                    // Lines are joined with a comma and a space. For lines A, B, C the full text
                    // is "A, B, C" and the short text is "B, C".
                    String full_address_name = TextUtils.join(", ", addressFragments);
                    String short_address_name = TextUtils.join(", ", addressShortFragments);
                    // The result is delivered before saving. If saving then throws, the catch
                    // below delivers a second result from the cache.
                    if (!WeatherUtils.isShowFullAddress(this)) {
                        deliverResult(0, short_address_name);
                    } else {
                        deliverResult(0, full_address_name);
                    }

                    // Stored coordinates are the rounded strings, the same form used later for
                    // cache lookups.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = coordinateFormatter.format(locationData.getLatitude());
                    geoPlace.longitude = coordinateFormatter.format(locationData.getLongitude());
                    geoPlace.full_address_name = full_address_name;
                    geoPlace.short_address_name = short_address_name;

                    CityDataHelper.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                fetchAddressFromCache(locationData);
            }
        } catch (Exception ignored) {

        }


    }

    /**
     * Only a location that rounds to exactly the saved strings matches. For example, 21.02851 and
     * 21.02849 both round to 21.0285 and hit the same entry.
     */
    private void fetchAddressFromCache(Location location) {
        DecimalFormat coordinateFormatter = new DecimalFormat("#.####");

        GeoPlace cachedPlace = CityDataHelper.getGeoPlace(this, coordinateFormatter.format(location.getLatitude()), coordinateFormatter.format(location.getLongitude()));

        if (cachedPlace != null) {
            if (!WeatherUtils.isShowFullAddress(this)) {
                deliverResult(0, cachedPlace.short_address_name);
            } else {
                deliverResult(0, cachedPlace.full_address_name);
            }
        } else {
            // Code 1 marks failure; every found address, geocoded or cached, uses code 0.
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zalvinix.weather.forecast.channel.RESULT_DATA_KEY", message);
        // Sends the code and the text under the RESULT_DATA_KEY extra through the receiver set in
        // onHandleIntent.
        resultReceiver.send(resultCode, bundle);
    }
}
