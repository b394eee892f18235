/*
 * Shows a short list of MapItem entries, each as an icon with a caption. DeviceAdapter2 uses it
 * for a row's horizontal flag list, creating it once per row and later swapping its items.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.MapItem;

public class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.IconViewHolder> {

    private Context context;
    private ArrayList items;

    public IconListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset_flag, parent, false);
        return new IconViewHolder(view);
    }

    /**
     * Replaces the list without a redraw. The caller must notify, as DeviceAdapter2 does with
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(IconViewHolder holder, int position) {
        // Elements must be MapItem. The icon drawable is set exactly as stored on the item.
        MapItem item = (MapItem) items.get(position);
        holder.titleText.setText(item.title);
        holder.iconImage.setImageDrawable(item.icon);
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView iconImage;

        public IconViewHolder(View root) {
            super(root);
            titleText = (TextView) root.findViewById(R.id.icon_text);
            iconImage = (ImageView) root.findViewById(R.id.icon_image);
        }
    }

}
