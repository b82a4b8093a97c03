/*
 * A RecyclerView that blocks light updates in the MasterStore light store while it is dragged and
 * lifts the block once it is idle.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.state.MasterStore;

public class LightsRecyclerView extends RecyclerView {

    private final static String TAG = LightsRecyclerView.class.getSimpleName();

    public LightsRecyclerView(Context context) {
        super(context);
    }

    public LightsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        Log.d(TAG, "Scrollstate " + state);

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // Settling is ignored, so a fling keeps updates blocked until the list stops. The lock
            // on MasterStore.class is held while the flag changes.
            if (state == SCROLL_STATE_DRAGGING) {
                master.stores.lightStore.setBlockLightUpdates(getContext(),true);
            } else if (state == SCROLL_STATE_IDLE) {
                master.stores.lightStore.setBlockLightUpdates(getContext(),false);
            }
        }
    }

}
