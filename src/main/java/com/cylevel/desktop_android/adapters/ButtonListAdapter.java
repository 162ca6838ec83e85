/*
 * Shows each Contract in the list as a button labelled with its company name, using one
 * adapter_button row per entry. Both onBindViewHolder overloads go through bindButton. It reads
 * the entry at the holder's adapter position and sets a click that passes the contract id to the
 * PairConsumer as a KeyValue.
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
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class ButtonListAdapter extends RecyclerView.Adapter<ButtonListAdapter.ButtonHolder> {

    /**
     * Receives one KeyValue for each button click.
     */
    private PairConsumer listener;

    private ArrayList<Contract> items;

    public ButtonListAdapter(Activity activity, ArrayList<Contract> items, PairConsumer listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ButtonListAdapter.ButtonHolder holder, int position) {
        bindButton(holder);
    }

    @Override
    public ButtonListAdapter.ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_button, parent, false);

        return new ButtonListAdapter.ButtonHolder(view);
    }

    @Override
    public void onViewRecycled(ButtonListAdapter.ButtonHolder holder) {
        super.onViewRecycled(holder);
    }

    private void bindButton(ButtonListAdapter.ButtonHolder holder) {
        // The position is read from the holder, not from the bind argument, so it is the holder's
        // current place in the adapter.
        int position = holder.getAdapterPosition();
        Contract contract = items.get(position);
        // A null entry returns early, so the button keeps the text and click listener from this
        // holder's previous bind.
        if (contract == null) return;

        TextView button = holder.button;
        button.setText(contract.getCompanyName());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key and the value both carry the contract id, the value as its decimal
                // string; for example, id 42 gives KeyValue(42, "42").
                listener.accept(new KeyValue(contract.getContractId(), String.valueOf(contract.getContractId())));
            }
        });
    }


    @Override
    public void onBindViewHolder(ButtonListAdapter.ButtonHolder holder, int position, List<Object> payloads) {
        bindButton(holder);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows and never reads the list.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row position, so it changes whenever rows move.
        return position;
    }

    public static class ButtonHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per inflated row by the an_button id.
         */
        private MaterialButton button;

        public ButtonHolder(View view) {
            super(view);
            button = view.findViewById(R.id.an_button);
        }
    }

}
