/*
 * Builds a custom view holding a two-column grid of radar types, filled from RadarTypeProvider,
 * with the stored choice read from PreferenceHelper. When nothing is stored, the first type
 * becomes the choice and is saved. A tap on a grid row comes back through onRadarTypeSelected. If
 * the network is up, it saves the new type, moves the highlight and forwards the type to the
 * RadarTypeListener given at construction.
 */
package com.zalvinix.weather.forecast.channel.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.base.BaseCustomView;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.radar.RadarTypeProvider;
import com.zalvinix.weather.forecast.channel.models.radar.RadarType;
import com.zalvinix.weather.forecast.channel.radar.RadarTypeListener;
import com.zalvinix.weather.forecast.channel.radar.adapter.RadarTypeAdapter;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenu extends BaseCustomView implements OnRadarTypeClickListener {
    // Views
    private RecyclerView list;
    private View menuView;
    // Adapters
    private RadarTypeAdapter adapter;
    /**
     * The adapter keeps this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<RadarType> types = new ArrayList<>();
    // Variables
    private Context context;
    private String selectedType = "";
    private RadarTypeListener listener;

    public RadarDropMenu(Context context, RadarTypeListener listener) {
        super(context);
        // Set variables
        this.listener = listener;
        this.context = context;
        // init needs the context, so it runs only after the fields are set.
        init();
    }
    // Load layout
    public void init() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);

        // Add view to custom view
        addView(menuView);

        // Load types
        loadTypes();
        // loadTypes must come first, because initLayout hands selectedType and the filled list to
        // the adapter it creates.
        initLayout();
    }

    /**
     * Load radar types
     */
    private void loadTypes() {
        types.clear();
        types.addAll(RadarTypeProvider.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);

        if (selectedType.isEmpty()) {
            // Assumes the provider returns at least one type; an empty list makes get(0) throw.
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void initLayout() {
        // Initialize adapter
        adapter = new RadarTypeAdapter(context, types, this, selectedType);
        // Recycler view
        list = menuView.findViewById(R.id.rv_drop_menu);
        // Set layout manager to position the items
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        list.setLayoutManager(manager);
        list.setItemAnimator(new DefaultItemAnimator());
        // Attach the adapter to the recyclerview to populate items
        list.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // Without a network connection the tap only shows a toast, leaving the stored type, the
        // highlight and the listener untouched.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(com.zalvinix.weather.forecast.channel.R.string.network_not_found));
            return;
        }

        selectedType = type.type;

        // Save type
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);

        listener.onRadarTypeSelected(type);
    }
}
