/*
 * Stand-in for the Android support library's android.support.v4.app.FragmentActivity (not served
 * here): a framework Activity whose support FragmentManager hands on to the framework one. A
 * <fragment> tag that names a support fragment is made here the way the framework does it for
 * its own: the fragment is added under the tag's id and its view is created in place.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class FragmentActivity extends Activity {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private FragmentManager fragments;

    public FragmentManager getSupportFragmentManager() {
        if (fragments == null) {
            fragments = new FragmentManager(getFragmentManager());
        }
        return fragments;
    }

    /** Back first pops the fragment back stack, as the library does. */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().isStateSaved() || !getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        String cls = attrs.getAttributeValue(null, "class");
        if (cls == null) {
            cls = attrs.getAttributeValue(ANDROID, "name");
        }
        Class<?> c = null;
        try {
            c = "fragment".equals(name) && cls != null ? Class.forName(cls, true, context.getClassLoader()) : null;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (c == null || !Fragment.class.isAssignableFrom(c)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        FrameLayout holder = new FrameLayout(context);
        // A fragment with no android:id, no tag and no parent id is still added here under NO_ID;
        // the library throws IllegalArgumentException instead.
        holder.setId(attrs.getAttributeResourceValue(ANDROID, "id", View.NO_ID));
        if (holder.getId() != View.NO_ID && getFragmentManager().findFragmentById(holder.getId()) != null) {
            // Brought back with the activity's state: the manager puts its view in the holder.
            return holder;
        }
        Fragment f;
        try {
            f = (Fragment) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        f.inLayout = true;
        getFragmentManager().beginTransaction()
                .add(holder.getId(), f.host(), attrs.getAttributeValue(ANDROID, "tag")).commitNow();
        f.view = f.onCreateView(LayoutInflater.from(context), holder, null);
        if (f.view != null) {
            holder.addView(f.view);
            f.onViewCreated(f.view, null);
        }
        return holder;
    }
}
