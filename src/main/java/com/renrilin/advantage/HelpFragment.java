/*
 * Help screen built on WebHelpFragment. It loads a page named by ActivityMain.fragmentMessage and
 * shows a back button that returns to the main activity.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

public class HelpFragment extends WebHelpFragment {
    /**
     * Static, so the last URL outlives the fragment instance and is returned again whenever the
     * message is empty.
     */
    private static String baseUrl = "";

    @Override
    protected String getHelpUrl()
    {
        if(!ActivityMain.fragmentMessage.get().isEmpty())
        {
            // The host comes from the system property advantage.helpHost, with a built-in default,
            // and the message is appended after a slash.
            baseUrl = System.getProperty("advantage.helpHost", "https://help-pages.example") + "/" + ActivityMain.fragmentMessage.get();
        }
        return baseUrl;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        View v = view.findViewById(R.id.back_button);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back goes to the configured start fragment unless the app state is 0 or 2.
                String frag = AppSettings.resolveStartFragment(getContext());
                // app state 2 and 0: not connected yet
                if(MasterStore.appState.get()==2 ||
                   MasterStore.appState.get()==0)
                {
                    frag = "FragmentLoading";
                }

                AppUtils.forwardToMain(getActivity(), frag, 0);
            }
        });

        return view;
    }
}
