/*
 * Stand-in for the Android support library's android.support.v4.app.DialogFragment (not served
 * here). Its Host is a framework DialogFragment left in dialog mode, so the framework makes the
 * dialog, puts the fragment's view in it, shows it, and pops the back stack entry when it closes.
 */
package android.support.v4.app;

import android.app.Dialog;

public class DialogFragment extends Fragment {

    public int show(FragmentTransaction transaction, String tag) {
        return host().show(transaction.transaction, tag);
    }

    public Dialog getDialog() {
        return host == null ? null : host.getDialog();
    }
}
