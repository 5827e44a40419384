package com.zalvinix.weather.forecast.channel.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * The places the user saved, in the order they were added, stored as a JSON list under
 * KEY_ADDRESS_LIST. The current place is not among them.
 */
public class Preference {

    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR("KEY_ADDRESS_LIST",
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Never null, so callers can add to or loop over the list directly.
        return addresses == null ? new ArrayList<>() : addresses;
    }

    /**
     * Duplicates are kept. A place added twice is stored twice, and removeAddressInDB removes
     * both.
     */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, "KEY_ADDRESS_LIST", context);
    }

    /**
     * Removes every saved place with this name.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        // Walking backward means a removal at i does not shift entries that are still to be
        // checked.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            // formattedAddress must not be null. Saved entries with a null name never match.
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR(addresses, "KEY_ADDRESS_LIST", context);
    }

    public static void removeAddressAt(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        // A position out of range throws before anything is saved.
        addresses.remove(position);
        PreferenceHelper.saveObjectSPR(addresses, "KEY_ADDRESS_LIST", context);
    }
}
