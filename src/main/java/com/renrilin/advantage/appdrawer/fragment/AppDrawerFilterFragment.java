/*
 * Lists every stored app in a grid with a checkbox each, so the user can choose which apps the
 * drawer shows. onCreate gets the view model, and onCreateView then builds the views and calls
 * setupList. setupList observes all app items and shows the help text when there are none. The
 * mini list layout makes the adapter save checkbox changes through its own activity-scoped view
 * model, and the back button returns the pager to page 0.
 */
package com.renrilin.advantage.appdrawer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.appdrawer.adapter.AppDrawerAdapter;
import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.apps.AppUtils;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.launcher.views.SpacingItemDecoration;
import com.renrilin.advantage.zone10.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles the launcher filter list view to display the apps that you can enable or disable
 */
@SuppressLint("ValidFragment")
public class AppDrawerFilterFragment extends Fragment {

    private static final String TAG = AppDrawerFilterFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private AppDrawerAdapter adapter;
    private AppItemViewModel viewModel;
    private TextView helpText;

    private LockableViewPager pager;

    /**
     * Used by newInstance. The pager lives only in this field and is not in the arguments bundle,
     * so a re-created fragment has it null.
     */
    public AppDrawerFilterFragment(LockableViewPager pager) {
        this.pager = pager;
    }

    // The fragment manager re-creates fragments through a public no-argument constructor; without
    // one a re-creation would crash. The pager then comes from the parent pager fragment.
    public AppDrawerFilterFragment() {
    }

    /**
     * Needs recyclerView and helpText already found and viewModel already set, because the
     * observer below uses all three.
     */
    private void setupList() {
        adapter = new AppDrawerAdapter(getContext(), R.layout.app_drawer_package_item_list_mini);

        int noOfItems = AppUtils.calculateColumns(getContext(), 320.0F);
        // GridLayoutManager rejects a span count below one, so a zero or negative result from
        // calculateColumns becomes a single column.
        if (noOfItems <= 0) {
            noOfItems = 1;
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), noOfItems));

        SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(getActivity(), R.dimen.item_offset);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);
        // Drops observers this fragment registered earlier, so a new view that calls setupList
        // again does not leave an old observer feeding a discarded adapter.
        viewModel.getAllAppItems().removeObservers(this);

        viewModel.getAllAppItems().observe(this, new Observer<List<AppItem>>() {
            @Override
            public void onChanged(List<AppItem> allApps) {
                // Rows are replaced only when the count changes. For example, ticking a box among
                // 10 apps keeps 10 items and leaves the list alone, while a newly added app makes
                // 11 and reloads it.
                if (adapter.getItemCount() != allApps.size()) {
                    adapter.setItems(allApps);
                }
                // An empty list shows the help text; INVISIBLE hides it but keeps its space in the
                // layout.
                if (allApps.size() == 0) {
                    helpText.setVisibility(View.VISIBLE);
                } else {
                    helpText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Stores the page position as an argument and passes the pager to the constructor.
     */
    public static AppDrawerFilterFragment newInstance(int position, LockableViewPager pager) {

        Bundle bundle = new Bundle();

        bundle.putInt("position", position);

        AppDrawerFilterFragment appDrawerFilterFragment = new AppDrawerFilterFragment(pager);

        appDrawerFilterFragment.setArguments(bundle);

        return appDrawerFilterFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(AppItemViewModel.class);

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.app_drawer_filter_fragment, container, false);

        recyclerView = v.findViewById(R.id.appDrawerListView);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        // Uses the pager passed in or, when it is null after re-creation, the parent pager
        // fragment's pager. It goes to page 0 without animation.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                (pager != null ? pager : ((AppDrawerPagerFragment) getParentFragment()).getPager()).setCurrentItem(0, false);
                return;

            }
        });

        helpText = v.findViewById(R.id.tvAppDrawerSettingsBackgroundHelp);
        // Whatever text the pattern matched, the link target becomes the supported apps link
        // string.
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        Pattern pattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));

        // link the matching part of the help text to the supported apps page
        Linkify.addLinks(helpText, pattern, null, null, mentionFilter);


        // Runs only after helpText is found, since the observer changes its visibility.
        setupList();
        Log.d(TAG, "onCreateView: AppDrawerFilterFragment");

        return v;

    }
}
