/*
 * Shows InfoRow entries as title-and-subtitle rows from item_title_subtitle, and serves as the
 * inner horizontal list of each NestedListAdapter section. A null list shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.InfoRow;

public class TextPairAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList items;

    public TextPairAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TextPairHolder) holder, position);
    }

    public void bindItem(TextPairHolder holder, int position) {
        // Elements must be InfoRow; anything else throws ClassCastException here.
        InfoRow item = (InfoRow) items.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
    }

    @Override
    public TextPairHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_title_subtitle, parent, false);
        return new TextPairHolder(view);
    }

    /**
     * Only replaces the reference. The caller must notify, as NestedListAdapter does right after
     * calling it.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }


    public class TextPairHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;

        public TextPairHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
