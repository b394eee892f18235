/*
 * Shows a fixed array of strings, one item_label TextView per entry, with a null array giving an
 * empty list. The array is never replaced, so the rows change only if the caller mutates the
 * array's entries.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignSelf;
import com.google.android.flexbox.FlexboxLayoutManager;

import app.R;

public class StringAdapter extends RecyclerView.Adapter {

    private final String[] labels;

    public StringAdapter(String[] labels) {
        this.labels = labels;
    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.length : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StringHolder) holder, position);
    }

    public void bindItem(StringHolder holder, int position) {
        holder.labelView.setText(labels[position]);
    }

    @Override
    public StringHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_label, parent, false);
        return new StringHolder(view);
    }

    public class StringHolder extends RecyclerView.ViewHolder {

        TextView labelView;

        public StringHolder(View itemView) {
            super(itemView);
            // The inflated layout's root view must itself be a TextView, or this cast throws.
            labelView = (TextView) itemView;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Under a FlexboxLayoutManager the label keeps its natural width and aligns to the
            // start of its flex line instead of stretching. Under other layout managers the params
            // are left as they are.
            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLayoutParams = (FlexboxLayoutManager.LayoutParams) layoutParams;
                flexboxLayoutParams.setFlexGrow(0.0F);
                flexboxLayoutParams.setAlignSelf(AlignSelf.FLEX_START);
            }
        }
    }
}
