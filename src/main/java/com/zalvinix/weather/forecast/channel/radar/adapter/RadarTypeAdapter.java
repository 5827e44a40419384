/*
 * Feeds a list of radar types to a RecyclerView as one kind of drop-menu row, showing each type's
 * title and icon. The row whose type matches selectedType, compared without regard to case, gets
 * the active icon and background with black text; every other row gets the plain icon and
 * background with white text. Clicking a row passes its RadarType to the listener. setSelectedType
 * redraws all rows so the highlight follows the new choice.
 */
package com.zalvinix.weather.forecast.channel.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.models.radar.RadarType;
import com.zalvinix.weather.forecast.channel.radar.menu.OnRadarTypeClickListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {
    // Variables
    private Context context;
    private List<RadarType> types;
    private OnRadarTypeClickListener listener;
    private String selectedType = "";

    // The items to display in your RecyclerView
    public RadarTypeAdapter(Context context, List<RadarType> types, OnRadarTypeClickListener listener, String selectedType) {
        this.context = context;
        // The list is kept by reference, so changes the owner makes to it show up on the next
        // bind.
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full rebind is used because both the old and the new highlighted rows must change, and
        // the adapter does not track their positions.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder always builds a RadarTypeHolder.
        bindItem((RadarTypeHolder) vh, position);
    }

    /**
     * Adapter holder for drop menu item
     */
    public class RadarTypeHolder extends RecyclerView.ViewHolder {
        // Fields
        TextView titleView;
        ImageView iconView;
        ViewGroup itemLayout;

        /**
         * Constructor
         * @param itemView
         */
        public RadarTypeHolder(View itemView) {
            super(itemView);
            // Set views
            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            itemLayout = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is reported.
        return 0;
    }

    public RadarTypeHolder createHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeHolder(view);
    }

    // Bind data to the item at specific position
    public void bindItem(RadarTypeHolder holder, int position) {
        RadarType type = types.get(position);
        // Set item views
        holder.titleView.setText(type.title);

        // For example, with selectedType "rain" a type whose type is "RAIN" is drawn active. A
        // null selectedType leaves every row inactive, since equalsIgnoreCase returns false for
        // null.
        if (type.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(type.iconActive);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(type.icon);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // The listener is set on each bind, so a recycled holder reports the type at its current
        // position rather than the one it was first bound to.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(type);
            }
        });
    }
}
