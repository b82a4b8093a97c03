package ui.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract adapter supplying pages to a pager view.
 * Observer registration is an empty operation in this class.
 */
public abstract class PagerAdapter {

    public PagerAdapter() {
        new DataSetObservable();
    }

    public abstract void startUpdate(ViewGroup container);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract void setPrimaryItem(ViewGroup container, int position, Object object);

    public abstract void finishUpdate(ViewGroup container);

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Save any instance state associated with this adapter and its pages that should be
     * restored if the current UI state needs to be reconstructed.
     *
     * @return Saved state for this adapter
     */
    public abstract Parcelable saveState();

    public abstract void restoreState(Parcelable state, ClassLoader loader);

    /**
     * Accepts an observer for the data set associated with this adapter;
     * the observer is not registered.
     *
     * @param observer The observer
     */
    void registerDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
            // Not implemented
        }
    }

    public float getPageWidth(int position) {
        return 1.f;
    }

    public int getItemPosition(Object object) {
        return -1;
    }

}
