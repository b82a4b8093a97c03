/*
 * Shows the apps marked as shown in a grid; tapping one launches it. The grid mini layout is not a
 * settings layout, so the adapter has no view model and runs in launch mode. An observer on all
 * app items keeps only the shown ones, pushes them to the adapter and toggles the empty text. The
 * settings icon moves the pager to page 1, and the column count comes from integer resources for
 * the current orientation.
 */
package com.renrilin.advantage.appdrawer.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.appdrawer.adapter.AppDrawerAdapter;
import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.launcher.views.SpacingItemDecoration;
import com.renrilin.advantage.forecast.repository.WeatherViewModel;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handle the launcher apps list view  to display the list of app
 */
@SuppressLint("ValidFragment")
public class AppDrawerFragment extends Fragment {

    private RecyclerView recyclerView;
    private AppDrawerAdapter adapter;
    private LockableViewPager pager;
    private AppItemViewModel viewModel;
    private TextView emptyText;


    /**
     * Called from onCreateView once recyclerView and emptyText exist, because the observer uses
     * both.
     */
    private void setupList() {

        viewModel.cleanup();
        // A new adapter for every view. The grid mini layout gets no view model, so tapping a cell
        // launches its app.
        adapter = new AppDrawerAdapter(getContext(), R.layout.app_drawer_package_item_grid_mini);
        recyclerView.setAdapter(adapter);

        // Landscape and portrait each take their column count from a separate integer resource.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.app_drawer_number_item_landscape)));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.app_drawer_number_item_portrait)));
        }

        SpacingItemDecoration decoration = new SpacingItemDecoration(getActivity(), R.dimen.item_offset);
        recyclerView.addItemDecoration(decoration);

        // Tied to the view's lifecycle, so the observer goes away with the view and a re-created
        // view registers only one new observer.
        viewModel.getAllAppItems().observe(getViewLifecycleOwner(), new Observer<List<AppItem>>() {
            @Override
            public void onChanged(List<AppItem> allApps) {
                // Keeps only the apps whose shown flag is set; for example, 12 stored apps with 3
                // shown give 3 cells.
                ArrayList<AppItem> filtered = new ArrayList<>();
                for (AppItem app : allApps
                        ) {
                    if (app.isShown()) {
                        filtered.add(app);
                    }
                }
                if (filtered.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.INVISIBLE);
                }
                // Unlike the filter list, every change replaces the rows, so a shown flag changed
                // on the filter page shows up here at once.
                adapter.setItems(filtered);

            }
        });

    }

    /**
     * Sets the pager directly on the field; it is not in the arguments bundle, so it is null after
     * re-creation.
     */
    public static AppDrawerFragment newInstance(int position, LockableViewPager pager) {

        AppDrawerFragment appDrawerFragment = new AppDrawerFragment();
        appDrawerFragment.pager = pager;

        Bundle bundle = new Bundle();

        bundle.putInt("position", position); // add value

        appDrawerFragment.setArguments(bundle);

        return appDrawerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        viewModel = ViewModelProviders.of(this).get(AppItemViewModel.class);
        WeatherViewModel weatherViewModel = ViewModelProviders.of(this).get(WeatherViewModel.class);

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {



        View v = inflater.inflate(R.layout.app_drawer_fragment, container, false);
        recyclerView = v.findViewById(R.id.appDrawerGridView);

        ImageView imageViewSettings = v.findViewById(R.id.imgFloatingSettings);
        // Existing behaviour: the settings icon switches to the filter page as described inside.
        imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Index 1 is the filter list page in AppDrawerPagerAdapter.
                // A re-created fragment has no pager set, so it uses the parent's.
                (pager != null ? pager : ((AppDrawerPagerFragment) getParentFragment()).getPager()).setCurrentItem(1, false);
                return;

            }
        });

        emptyText = v.findViewById(R.id.tvAppDrawerBackgroundHelp);
        // Every pattern match links to the supported apps link string, whatever text it matched.
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        Pattern pattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));

        // link the matching part of the help text to the supported apps page
        Linkify.addLinks(emptyText, pattern, null, null, mentionFilter);

        // Runs after emptyText is found, since the observer shows or hides it.
        setupList();

        return v;

    }
}
