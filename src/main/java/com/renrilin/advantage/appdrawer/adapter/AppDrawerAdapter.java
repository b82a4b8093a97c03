/*
 * Binds a list of app entries to rows or cells, all inflated from the one layout the caller passes
 * in. With either settings list layout, the adapter gets a view model; each row's checkbox then
 * sets whether the app is shown and writes the item back through that view model. With any other
 * layout, tapping a row launches the app by its package name. setItems swaps in a whole new list
 * and redraws every row, and a missing list counts as zero rows.
 */
package com.renrilin.advantage.appdrawer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.zone10.R;

import java.util.List;

/**
 * Adapter for the app drawer list and grid used by the app drawer fragments
 */
public class AppDrawerAdapter extends RecyclerView.Adapter<AppDrawerAdapter.AppViewHolder> {

    private final LayoutInflater inflater;
    private int layoutId;
    private List<AppItem> items;
    private AppItemViewModel viewModel;

    public AppDrawerAdapter(Context context, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;

        // The cast needs the context to be a FragmentActivity for these two layouts. Because the
        // view model is scoped to the activity, every adapter in that activity gets the same
        // instance.
        if (layoutId == R.layout.app_drawer_package_item_list || layoutId == R.layout.app_drawer_package_item_list_mini) {
            // only the settings list layouts update items through the view model
            viewModel = ViewModelProviders.of((FragmentActivity) context).get(AppItemViewModel.class);
        }

    }


    @Override
    public AppDrawerAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(this.layoutId, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        // getItemCount reports zero for a null list, so this placeholder branch only runs if a
        // bind happens anyway.
        if (items == null) {
            holder.nameView.setText("Empty");

        } else {

            final AppItem item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.categoryView.setText(item.getCategory());
            holder.packageNameView.setText(item.getPackageName());

            // decodeByteArray returns null for bytes it cannot decode, which leaves the icon
            // empty.
            // icon is a nullable column; a row without one shows no icon.
            Bitmap icon = item.getIcon() == null ? null : BitmapFactory.decodeByteArray(item.getIcon(), 0, item.getIcon().length);
            holder.iconView.setImageBitmap(icon);

            // Settings mode needs all three: a visible checkbox, a view model, and a clickable
            // area that the layout actually contains (findViewById gives null otherwise). Any
            // other combination falls through to launch mode.
            if ((holder.checkBox.getVisibility() != View.GONE) && viewModel != null && holder.clickableArea != null) {

                // The listener is attached before setChecked below. A recycled holder still
                // carries the previous item's listener, so setting the state first would write the
                // new state onto that earlier item.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setShown(buttonView.isChecked());
                        // Writes the changed item through the shared view model, so the other app
                        // drawer pages observing it see the new shown flag.
                        viewModel.insert(item);
                    }
                });

                holder.checkBox.setChecked(item.isShown());

                holder.clickableArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flipping the checkbox fires the listener above, so a tap anywhere in the
                        // area is saved the same way as a tap on the box.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                });

            } else {


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // getLaunchIntentForPackage returns null when the package is missing
                            // or has no launcher activity. startActivity then fails, and the catch
                            // below shows a toast instead.
                            Intent intent = inflater.getContext().getPackageManager().getLaunchIntentForPackage((item.getPackageName()));
                            inflater.getContext().startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(inflater.getContext(), "Sorry package " + (item.getPackageName()) + " not found!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        }
    }

    /**
     * Keeps the caller's list as given and redraws all rows without comparing them to the old
     * list.
     */
    public void setItems(List<AppItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    // view holder for a single app item
    class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView categoryView;
        private TextView packageNameView;
        private CheckBox checkBox;
        private RelativeLayout clickableArea;

        /**
         * Views whose ids the chosen layout lacks stay null. A null clickableArea is what puts
         * bind into launch mode.
         */
        public AppViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvAppName);
            categoryView = itemView.findViewById(R.id.tvCategory);
            packageNameView = itemView.findViewById(R.id.tvPackageName);
            iconView = itemView.findViewById(R.id.imgAppIcon);
            checkBox = itemView.findViewById(R.id.checkboxShow);
            clickableArea = itemView.findViewById(R.id.layoutAppClickableAreaSettings);
        }
    }
}
