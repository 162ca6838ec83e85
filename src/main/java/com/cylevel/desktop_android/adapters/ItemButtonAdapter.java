/*
 * Shows each Option as a button labelled with its name, using one adapter_button row per entry.
 * Both onBindViewHolder overloads go through bindItem. It reads the entry at the holder's adapter
 * position and sets a click that passes a KeyValue of that row position and the option's id to the
 * PairConsumer.
 */
package com.cylevel.desktop_android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.model.KeyValue;
import com.cylevel.desktop_android.model.Option;

import java.util.ArrayList;
import java.util.List;

public class ItemButtonAdapter extends RecyclerView.Adapter<ItemButtonAdapter.ItemButtonHolder> {

    /**
     * Receives one KeyValue for each button click.
     */
    private PairConsumer listener;

    private ArrayList<Option> items;

    public ItemButtonAdapter(Activity activity, ArrayList<Option> items, PairConsumer listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ItemButtonAdapter.ItemButtonHolder holder, int position) {
        bindItem(holder);
    }

    @Override
    public ItemButtonAdapter.ItemButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_button, parent, false);

        return new ItemButtonAdapter.ItemButtonHolder(view);
    }

    @Override
    public void onViewRecycled(ItemButtonAdapter.ItemButtonHolder holder) {
        super.onViewRecycled(holder);
    }

    private void bindItem(ItemButtonAdapter.ItemButtonHolder holder) {
        // The position is read from the holder, and the click handler captures it as it was at
        // bind time.
        int position = holder.getAdapterPosition();
        Option option = items.get(position);
        // A null entry returns early, so the button keeps the text and click listener from this
        // holder's previous bind.
        if (option == null) return;

        TextView button = holder.button;
        button.setText(option.getName());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is the row index at bind time, not an id from the Option; for example,
                // tapping the third row gives key 2 with that option's id as the value.
                listener.accept(new KeyValue(position, option.getId()));
            }
        });
    }


    @Override
    public void onBindViewHolder(ItemButtonAdapter.ItemButtonHolder holder, int position, List<Object> payloads) {
        bindItem(holder);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row position, so it changes whenever rows move.
        return position;
    }

    public static class ItemButtonHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per inflated row by the an_button id.
         */
        private MaterialButton button;

        public ItemButtonHolder(View view) {
            super(view);
            button = view.findViewById(R.id.an_button);
        }
    }

}
