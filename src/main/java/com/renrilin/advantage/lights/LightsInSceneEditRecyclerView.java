/*
 * A RecyclerView that pauses light updates in the shared light store while the user drags it and
 * resumes them once scrolling stops. The flag is changed under a lock on MasterStore.class, around
 * the singleton's store.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.state.MasterStore;

public class LightsInSceneEditRecyclerView extends RecyclerView {

    private final static String TAG = LightsInSceneEditRecyclerView.class.getSimpleName();

    public LightsInSceneEditRecyclerView(Context context) {
        super(context);
    }

    public LightsInSceneEditRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightsInSceneEditRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Drops the one-shot scroll listeners that hide the "scroll for more" hint, once the hint
     * itself is hidden because the whole list fits.
     */
    public void resetScrollHint() {
        // Removes every listener added with addOnScrollListener, not only the hint ones.
        clearOnScrollListeners();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        Log.d(TAG, "Scrollstate " + state);

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // Only dragging blocks and only idle unblocks. Settling after a fling leaves the flag
            // as dragging set it, so updates stay paused until the list comes to rest.
            if (state == SCROLL_STATE_DRAGGING) {
                master.stores.lightStore.setBlockLightUpdates(getContext(),true);
            } else if (state == SCROLL_STATE_IDLE) {
                master.stores.lightStore.setBlockLightUpdates(getContext(),false);
            }
        }
    }

}
