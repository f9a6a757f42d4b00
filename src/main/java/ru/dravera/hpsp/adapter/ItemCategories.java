/*
 * Lists categories one row each, showing the category title in a TextView. The adapter holds a
 * reference to the caller's ArrayList rather than a copy, so changes to that list appear once the
 * list view redraws.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Categories;

/**
 * One title row per category.
 */
public class ItemCategories extends BaseAdapter {
    private final ArrayList<Categories> categories;
    private final LayoutInflater layoutInflater;

    public ItemCategories(Context context, ArrayList<Categories> categories) {
        this.categories = categories;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the category ids, not the positions.
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        // A recycled row view is reused as is, and only its title is reset.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_category, container, false);
        }
        ((TextView) view.findViewById(R.id.textCategoryTitle)).setText(categories.get(position).getTitle());
        return view;
    }
}
