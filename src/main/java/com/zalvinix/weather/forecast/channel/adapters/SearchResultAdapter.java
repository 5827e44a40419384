/*
 * Shows address search results in a BaseAdapter list, displaying each address's formatted text.
 * Taps are reported to a HomeActionListener along with the row position. getView inflates a row
 * only when no recycled view is offered and stores its views in a SearchResultViewHolder kept as
 * the view's tag. When a recycled view is offered, it reuses that view and its holder instead.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {
    private ArrayList<Address> addresses;
    private Context context;
    private HomeActionListener itemClickListener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, HomeActionListener itemClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an address only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchResultViewHolder holder;
        View view;
        // A null convertView means there is nothing to recycle. The holder is stored in the tag so
        // the reuse branch can retrieve it.
        if (convertView == null) {
            holder = new SearchResultViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = view.findViewById(R.id.tv_info_location_search);
            holder.container = view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SearchResultViewHolder) convertView.getTag();
        }
        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every call so that a recycled row reports its current
        // position, not the position it was first created for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(view, position, false);
            }
        });
        return view;
    }

    public class SearchResultViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
