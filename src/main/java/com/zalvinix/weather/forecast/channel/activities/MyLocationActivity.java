/*
 * Shows the saved places in a list and offers a search field whose matches appear in a second
 * list. A search sends an address request with this activity as listener, and onSuccess turns each
 * returned result into an Address in searchResults. Tapping a match saves it through
 * Preference.addAddress and reloads the saved list. Both lists are shared with their adapters, so
 * they are cleared and refilled in place and never replaced. One result intent collects the extras
 * over the activity's life: the changed flag after any save or delete, and the tapped place's
 * name.
 */
package com.zalvinix.weather.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.LocationAdapter;
import com.zalvinix.weather.forecast.channel.adapters.SearchResultAdapter;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.models.CurrentLocation.AddressLocation;
import com.zalvinix.weather.forecast.channel.models.CurrentLocation.CurrentLocation;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.network.ApiUrls;
import com.zalvinix.weather.forecast.channel.network.NetworkRequest;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;

import java.util.ArrayList;

/**
 * The saved places: tap one to show it, delete one or a selection, or search a place by name and
 * add it. The result tells MainActivity whether the list changed and which place to show.
 */
public class MyLocationActivity extends BaseActivity implements HomeActionListener, LocationAdapter.OnLocationChangedListener {
    private EditText searchEdit;
    private Button deleteSelectedButton;
    /**
     * Passed to LocationAdapter when it is built, so onAddressesChanged must refill this same list
     * rather than assign a new one.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Shared with searchAdapter in the same way; it is cleared before each parse and after a match
     * is added.
     */
    private ArrayList<Address> searchResults = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private SearchResultAdapter searchAdapter;
    /**
     * False while the list is in normal use; true while places can be ticked, when the button's
     * next tap deletes them.
     */
    private boolean selectionMode = false;
    /**
     * Reused for every setResult call, so a changed flag set earlier is still present when a place
     * is tapped later.
     */
    private Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finishOnce());
        searchEdit = (EditText) findViewById(R.id.et_search_location);
        deleteSelectedButton = (Button) findViewById(R.id.btn_delete_selected);

        // Preference gives an empty list when nothing is stored, so the adapter never receives
        // null.
        addresses.addAll(Preference.getAddressList(this));
        locationAdapter = new LocationAdapter(this, addresses, false, this, this);
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);
        locationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        locationList.setAdapter(locationAdapter);

        // The tap's view and long-click flag are ignored; any tap on a match adds that match.
        searchAdapter = new SearchResultAdapter(this, searchResults, (view, position, longClick) -> addSearchResult(position));
        ((ListView) findViewById(R.id.lv_search_location)).setAdapter(searchAdapter);

        findViewById(R.id.btn_search_location).setOnClickListener(v -> searchAddress());
        deleteSelectedButton.setOnClickListener(v -> onDeleteSelectedClick());
    }

    private void searchAddress() {
        // Trimmed first, so a field holding only spaces sends no request.
        String name = searchEdit.getText().toString().trim();
        if (!name.isEmpty()) {
            // The reply comes back through onSuccess or onError with RequestType.ADDRESS_DETAILS.
            new NetworkRequest().sendRequest(ApiUrls.buildAddressUrl(name), "MyLocationActivity", true, this, RequestType.ADDRESS_DETAILS);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String status) {
        // Cleared before parsing, so a failed parse shows no stale matches and falls through to
        // the not-found toast.
        searchResults.clear();
        // An empty or null response makes Gson return null, and the getResults call then throws;
        // the catch keeps that from crashing. Matches added before an exception stay in the list.
        try {
            CurrentLocation reply = new Gson().fromJson(response, CurrentLocation.class);
            for (AddressLocation place : reply.getResults()) {
                Address address = new Address();
                address.setFormatted_address(place.getFormatted_address());
                address.setGeometry(place.getGeometry());
                searchResults.add(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchAdapter.notifyDataSetChanged();
        // Reached both when the reply had no results and when it could not be parsed.
        if (searchResults.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String status) {
        // Every error code gets the same toast, and the previous matches stay on screen.
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
    }

    private void addSearchResult(int position) {
        // Appended to the end of the stored list. Nothing checks it against the places already
        // saved.
        Preference.addAddress(this, searchResults.get(position));
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        searchEdit.setText("");
        onAddressesChanged();
    }

    /**
     * The first tap starts selecting; the next deletes the selection after confirmation, or leaves
     * selection mode when nothing is selected.
     */
    private void onDeleteSelectedClick() {
        if (!selectionMode) {
            setSelectionMode(true);
        } else if (locationAdapter.isNoneSelected()) {
            setSelectionMode(false);
        } else {
            locationAdapter.confirmDelete(0);
        }
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        locationAdapter.setSelectionMode(selectionMode);
        // The label names what the next tap does: "select" in normal mode, "delete selected" in
        // selection mode.
        deleteSelectedButton.setText(selectionMode ? R.string.btn_delete_selected : R.string.btn_select_locations);
    }

    @Override
    public void onAddressesChanged() {
        // Also the adapter's callback after it deletes places, so the list is re-read from storage
        // rather than edited by hand.
        addresses.clear();
        addresses.addAll(Preference.getAddressList(this));
        setSelectionMode(false);
        // The flag stays in the result, so leaving with the back arrow still reports RESULT_OK
        // with it.
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        // The position indexes the saved places only, since Preference's list never holds the
        // current place.
        result.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
        setResult(RESULT_OK, result);
        finishOnce();
    }
}
