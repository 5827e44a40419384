/*
 * Stand-in for the Android support library's android.support.v7.widget.GridLayoutManager (not
 * served here): tells its RecyclerView to lay the items out down the screen in rows of
 * spanCount equal cells.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        // Library rejects spanCount below 1.
        this.spanCount = spanCount;
    }
}
