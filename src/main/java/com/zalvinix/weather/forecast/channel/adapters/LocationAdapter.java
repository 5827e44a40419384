/*
 * Lists saved addresses in one of two modes. In normal mode a tap opens the row through the
 * HomeActionListener, and each row's delete icon removes that one address. In selection mode a tap
 * toggles the row's formatted address in a selection list, and a confirmed delete removes every
 * selected address. Deletions go through a confirmation dialog, update storage through Preference,
 * and then notify the OnLocationChangedListener. Switching mode clears the selection and rebinds
 * every row.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    private OnLocationChangedListener deleteListener;
    private HomeActionListener itemClickListener;
    private boolean selectionMode = false;
    /**
     * Entries are formatted-address strings, not positions, so rows with identical text are
     * highlighted, toggled and deleted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, HomeActionListener itemClickListener, OnLocationChangedListener deleteListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The list is kept by reference, so later clear, add and remove calls in this adapter also
     * change the caller's list.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Clearing on every switch keeps a selection from carrying over between modes, and the full
     * rebind redraws highlights and delete icons.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isNoneSelected() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        // The background is reset to fully transparent first because rows are recycled; otherwise
        // a highlight from a selected row could remain on a reused row.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        // In selection mode the per-row delete icon is hidden, and a row is highlighted only when
        // its formatted address is in the selection.
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    /**
     * Adds the address if it is absent and removes it if it is present; the full rebind then
     * refreshes every highlight.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    public interface OnLocationChangedListener {
        void onAddressesChanged();
    }

    /**
     * The positive button checks the mode when it is pressed. In selection mode it deletes every
     * selected address and ignores position; otherwise it deletes only the row at position.
     */
    public void confirmDelete(int position) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.dialog_delete_address);
        alertBuilder.setMessage(R.string.dialog_msg_delete_address);
        alertBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectionMode) {
                    deleteSelectedAddresses();
                } else {
                    deleteAddress(position);
                }
            }
        });
        alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.show();
    }

    /**
     * Removes each selected address from storage by its text, then clears the selection. The
     * adapter's own address list is left unchanged here and only the listener is told.
     */
    private void deleteSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        deleteListener.onAddressesChanged();
    }

    /**
     * Removes the entry from memory and then from storage at the same index, so both must hold the
     * addresses in the same order.
     */
    private void deleteAddress(int position) {
        try {
            addresses.remove(position);
            Preference.removeAddressAt(context, position);
            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound so their click handlers capture
            // their new positions; deleting row 1 of 4 leaves 3 rows and rebinds from 1.
            notifyItemRangeChanged(position, addresses.size());
            deleteListener.onAddressesChanged();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            container = itemView.findViewById(R.id.ll_my_location);
        }
    }
}
