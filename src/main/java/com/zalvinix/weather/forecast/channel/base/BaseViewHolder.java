/*
 * RecyclerView holder whose setPosition stores the adapter position and then triggers bindItem, so
 * binding always follows the update.
 */
package com.zalvinix.weather.forecast.channel.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        bindItem();
    }

    protected abstract void bindItem();
}
