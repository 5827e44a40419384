/*
 * Stand-in for the Android support library's android.support.v7.widget.DefaultItemAnimator (not
 * served here). Item changes are shown at once, without animation.
 */
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
