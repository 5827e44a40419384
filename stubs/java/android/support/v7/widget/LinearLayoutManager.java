/*
 * Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager (not
 * served here): tells its RecyclerView to lay the rows out in one line, across or down, in
 * order or reversed.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Other values mean horizontal; library throws.
        vertical = orientation == VERTICAL;
        reverse = reverseLayout;
    }
}
