/*
 * Pages weather fragments across saved addresses. With two or more addresses it adds a copy of the
 * last address before the first page and a copy of the first after the last, so the pager can wrap
 * around. Fragments are created lazily in getItem and cached by page number. The refresh, update
 * and bind methods act only on pages already cached. The page-to-address mapping is repeated in
 * toAddressIndex, updateFragment and bindFragment, so all three must change together.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.zalvinix.weather.forecast.channel.fragments.WeatherFragment;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import java.util.ArrayList;

public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean firstPageEnabled = true;
    /**
     * Keyed by page number, not address index. It is filled only in the constructor, so later
     * changes to the address list do not resize it.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public LocationPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        resetFragments();
    }

    private void resetFragments() {
        fragments.clear();
        int count = addresses.size();
        // For example, three addresses give five pages, 0 to 4, which map to addresses 2, 0, 1, 2
        // and 0. One address gives a single page, and none gives no pages.
        int fragmentsCount = count > 1 ? count + 2 : count;
        for (int i = 0; i < fragmentsCount; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int i) {
        int addressIndex = toAddressIndex(i);
        if (fragments.get(i) == null) {
            // The second argument is false only for page 1.
            fragments.put(i, WeatherFragment.newInstance(addresses.get(addressIndex), i != 1));
        }
        return fragments.get(i);
    }

    // The first page shows the last address and the extra last page shows the first one, so the pager can loop.
    public int toAddressIndex(int i) {
        int count = addresses.size();
        if (i == 0) {
            return count - 1;
        }
        if (i == count + 1) {
            return 0;
        }
        return i - 1;
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        return size > 1 ? size + 2 : size;
    }

    public void refreshFragment(int n) {
        int count = addresses.size();
        // The two wrap pages, 0 and count + 1, never get their ad layout refreshed; a single page has none.
        boolean enableAd = count == 1 || (n != 0 && n != count + 1);
        if (fragments.get(n) != null && enableAd) {
            ((WeatherFragment) fragments.get(n)).updateAdLayout();
        }
    }

    public void updateFragment(int n) {
        int count = addresses.size();
        int index;
        boolean enableAd;
        // With a single address, page 0 is the only page and does get the ad refresh.
        if (n == 0) {
            index = count - 1;
            enableAd = count == 1;
        } else if (n == count + 1) {
            index = 0;
            enableAd = false;
        } else {
            index = n - 1;
            enableAd = true;
        }
        if (fragments.get(n) != null && enableAd) {
            WeatherFragment f = (WeatherFragment) fragments.get(n);
            // Here the flag is true when the mapped address index is 0, whereas getItem keys it on
            // the page number.
            f.updateAddress(addresses.get(index), index == 0);
            f.updateAdLayout();
        }
    }

    public void bindFragment(int n) {
        int count = addresses.size();
        int index;
        if (n == 0) {
            index = count - 1;
        } else if (n == count + 1) {
            index = 0;
        } else {
            index = n - 1;
        }
        // Updates the address on any cached page, including the wrap pages, without touching the
        // ad layout.
        if (fragments.get(n) != null) {
            ((WeatherFragment) fragments.get(n)).updateAddress(addresses.get(index), index == 0);
        }
    }

    public void notifyChanges() {
        notifyDataSetChanged();
    }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        }
        return addresses.size();
    }
}
