/*
 * Shows the database's categories in a ListView. onCreateView only inflates the layout. Each
 * onStart reads all categories through MainActivity's database handler and sets a new adapter, so
 * the list is reloaded whenever the fragment starts.
 */
package ru.dravera.hpsp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemCategories;
import ru.dravera.hpsp.model.Categories;

public class CategoriesFragment extends Fragment {

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =
                inflater.inflate(R.layout.fragment_categories, container, false);


        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        // The cast is outside the try block, so a host that is not MainActivity throws here.
        startItem(((MainActivity) getActivity()).getDatabaseHandler().getAllCategories());
    }

    private void startItem(List<Categories> categories) {
        try {
            // The raw cast needs the database to return an ArrayList. Any failure is caught and
            // printed, and the list keeps its previous adapter.
            ItemCategories categoriesAdapter = new ItemCategories(getActivity(), (ArrayList) categories);
            // The ListView is looked up through the activity, not through this fragment's view, so
            // it is found only once the fragment's layout is in the activity's view tree.
            ListView lv = getActivity().findViewById(R.id.listCategories);
            lv.setAdapter(categoriesAdapter);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
