/*
 * Base for light list rows: each row listens to its own clicks and binds its data from an adapter
 * position.
 */
package com.renrilin.advantage.lights;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LightViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {


    public LightViewHolder(View v) {
        super(v);
    }

    public abstract void bindPosition(int pos);
}
