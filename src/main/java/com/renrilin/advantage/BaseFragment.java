/*
 * Base fragment with shared helpers. On pause it clears two window flags and hides the soft
 * keyboard. Subclasses can also open help, open the device date settings, or record which screen
 * the app should reopen on. Start-screen choices and saved keys go through AppSettings, and the
 * selected aircon key is read from MasterStore.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.state.MasterStore;

public class BaseFragment extends Fragment
{
    @Override
    public void onPause()
    {
        super.onPause();
        // Both flags are cleared in one call; clearing a flag that is not set has no effect.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null)
        {
            // Hide the keypad
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    protected void openHelpPage()
    {
        // Reopens the main activity on the last setup fragment that AppSettings recorded, passing
        // 0 to forwardToMain.
        String lastFrag = AppSettings.getLastSetupFragment();
        AppUtils.forwardToMain(getActivity(),lastFrag,0);
    }

    /**
     * Compares the resolved start fragment name with three fixed names and sets the matching start
     * flag; any other name changes nothing. resolveStartFragment is called again for each
     * comparison.
     */
    protected void restoreScreenState()
    {
        // ensure that the app starts in the previous Zone Screen
        if(AppSettings.resolveStartFragment(getActivity()).equals("FragmentAircon"))
        {
            AppSettings.setAppStartWithAircon(getActivity(),true);
            String selected;
            // The key is read while holding the MasterStore class lock, and a null or empty key
            // leaves the saved key unchanged.
            synchronized(MasterStore.class)
            {
                selected = MasterStore.getInstance().getSelectedAirconKey();
            }

            if (selected != null && !selected.isEmpty())
            {
                AppSettings.saveLastAirconKey(getActivity(), selected);
            }
        }
        else if(AppSettings.resolveStartFragment(getActivity()).equals("FragmentLights"))
        {
            AppSettings.setAppStartWithLights(getActivity(),true);
        }
        else if(AppSettings.resolveStartFragment(getActivity()).equals("FragmentThings"))
        {
            AppSettings.setAppStartWithThings(getActivity(),true);
        }

    }
    protected void openDateSettings()
     {
         // Open the Date settings
         Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
         // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
         intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
         startActivity(intent);
     }
}
