package com.renrilin.advantage;

import android.content.Context;

/**
 * Fragment that keeps a callback to ActivityMain when attached to it
 */

public class MainActivityHolderFragment extends BaseFragment {
    ActivityCallback activityRef;

    interface ActivityCallback {
        void notifyActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activityRef stays null when attached to any other activity, so check before use.
        if (context instanceof ActivityMain) {
            activityRef = (ActivityMain) context;
        }
    }


}
