package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of the advertisements list. Nothing hands it advertisements yet, so it holds no rows.
 */
public class AdvertisementRecyclerViewAdapter extends RecyclerView.Adapter<AdvertisementRecyclerViewAdapter.ViewHolder> {

    /**
     * Gives the current context of the owner, null once the owner is detached.
     */
    public interface ContextProvider {
        Context getContext();
    }

    private final ContextProvider contextProvider;

    public AdvertisementRecyclerViewAdapter(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = contextProvider.getContext();
        return new ViewHolder(new TextView(context != null ? context : parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView itemView) {
            super(itemView);
        }
    }
}
