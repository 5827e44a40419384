/*
 * Stand-in for the Android support library's android.support.v4.app.Fragment (not served here).
 * The framework does the work: each support fragment is carried by a framework fragment (Host),
 * which the framework FragmentManager adds, shows in its container, puts on the back stack and
 * takes through its lifecycle; Host hands every callback on to the support fragment.
 * getParentFragment, onStart and onLowMemory are called by Glide's SupportRequestManagerFragment.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    Host host;
    View view;
    boolean inLayout;
    private Bundle arguments;
    private boolean hasMenu;

    public Fragment() {
    }

    Host host() {
        if (host == null) {
            host = new Host();
            host.attach(this);
        }
        return host;
    }

    static Fragment of(android.app.Fragment f) {
        return f instanceof Host ? ((Host) f).fragment : null;
    }

    /**
     * This stub takes the bundle at any time, while the support library's setArguments throws
     * IllegalStateException once the fragment is added and its state saved.
     */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    public final FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public final Resources getResources() {
        // With no host this throws NullPointerException, where the support library throws
        // IllegalStateException for a fragment not attached to an activity.
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    /**
     * Fragments here live only in their activity's manager.
     */
    public final FragmentManager getFragmentManager() {
        return isAdded() ? getActivity().getSupportFragmentManager() : null;
    }

    public final Fragment getParentFragment() {
        // Always null in this stub, unlike the support library, which gives a child fragment the
        // fragment it is nested in.
        return null;
    }

    public final boolean isAdded() {
        return host != null && host.isAdded();
    }

    public View getView() {
        return view;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        this.hasMenu = hasMenu;
        if (host != null) {
            host.setHasOptionsMenu(hasMenu);
        }
    }

    public void startActivity(Intent intent) {
        // Without a host this gives NullPointerException, where the support library throws
        // IllegalStateException for a fragment not attached to an activity.
        host.startActivity(intent);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The framework fragment that carries a support fragment. It is a framework DialogFragment so
     * that a support DialogFragment shows its dialog; for any other fragment showsDialog is off,
     * which makes it a plain fragment. When the framework recreates it, it makes its support
     * fragment again from the class name kept in its arguments.
     */
    public static class Host extends android.app.DialogFragment {
        Fragment fragment;

        public Host() {
        }

        void attach(Fragment f) {
            fragment = f;
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putBundle("args", f.getArguments());
            setArguments(b);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (fragment == null) {
                try {
                    fragment = (Fragment) Class.forName(getArguments().getString("class")).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                fragment.setArguments(getArguments().getBundle("args"));
                fragment.host = this;
            }
            setHasOptionsMenu(fragment.hasMenu);
            fragment.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(fragment instanceof DialogFragment)) {
                setShowsDialog(false);
            }
            fragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (fragment.inLayout) {
                return null;
            }
            fragment.view = fragment.onCreateView(inflater, container, savedInstanceState);
            return fragment.view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            fragment.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            fragment.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            fragment.onSaveInstanceState(outState);
        }

        @Override
        public void onStop() {
            super.onStop();
            fragment.onStop();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            fragment.onLowMemory();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            fragment.onDestroyView();
            fragment.view = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            fragment.onDetach();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            fragment.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return fragment.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
