/*
 * Shows the advertisements screen: a list inside a swipe-to-refresh container, with a text view
 * for the case when there are no advertisements. onCreateView inflates the layout, attaches the
 * list adapter and calls loadAdvertisements once. Each swipe calls it again. loadAdvertisements
 * hides the empty text and turns on the refresh indicator on the UI thread.
 */
package ru.dravera.hpsp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.AdvertisementRecyclerViewAdapter;

public class AdvertisementsFragment extends Fragment {
    private TextView noAdvertisementsTextView;
    private SwipeRefreshLayout swipe_container;
    private AdvertisementRecyclerViewAdapter advertisementsAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AdvertisementsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advertisements_list, container, false);
        swipe_container = view.findViewById(R.id.swipe_container);
        noAdvertisementsTextView = view.findViewById(R.id.noAdvertisementsTextView);

        RecyclerView recyclerView = view.findViewById(R.id.advertisements_list);
        // The adapter gets a lambda that looks up the fragment's context on each call, not a
        // Context stored once.
        recyclerView.setAdapter(advertisementsAdapter = new AdvertisementRecyclerViewAdapter(() -> getContext()));
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAdvertisements();
            }
        });
        loadAdvertisements();
        return view;
    }

    /**
     * Does nothing while the fragment has no activity. runOnUiThread keeps the view changes on the
     * main thread even when this is called from another thread.
     */
    private void loadAdvertisements() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            noAdvertisementsTextView.setVisibility(View.INVISIBLE);
            swipe_container.setRefreshing(true);
        });
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction();
    }

}
