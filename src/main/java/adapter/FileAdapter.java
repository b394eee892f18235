/*
 * Lists File objects in a RecyclerView, showing each one with an icon chosen from its extension,
 * its name, its last-modified time and a readable size. The files list is held by reference from
 * the constructor. removeItem edits that same list and redraws all rows. Sizes are scaled down by
 * powers of 1024 and rounded at each step.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.TrackerUtils;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ArrayList files;

    public void bindFile(final FileViewHolder holder, int position) {
        File file = (File) files.get(position);
        String fileName = file.getName();

        int iconResId;
        // Extension matching is case-sensitive, so a name ending in .PDF gets the generic
        // attachment icon.
        if (fileName.endsWith(".pdf")) {
            iconResId = R.drawable.ic_pdf;
        } else if (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) {
            iconResId = R.drawable.ic_excel;
        } else {
            iconResId = R.drawable.ic_attachment;
        }
        holder.icon.setImageDrawable(AppCompatResources.getDrawable(context, iconResId));

        holder.nameView.setText(fileName);
        holder.dateView.setText(TrackerUtils.formatDateTime(file.lastModified()));

        final String[] units = new String[] {"B", "KB", "MB", "GB"};

        // unit indexes units. A size under 1024 skips the loop and is shown in B.
        int unit = 0;
        int size = (int) file.length();

        // Scale down by 1024 per unit, rounding to the nearest whole value
        while (size >= 1024 && unit < units.length) {
            // The low 10 bits are the remainder of dividing by 1024, and the shift is that
            // division. A remainder above 512 rounds up while exactly 512 rounds down, so 1600
            // bytes gives 1 plus 1, showing 2 KB, while 1536 bytes shows 1 KB.
            int remainder = size & 0x03FF;
            size = size >> 10;
            if (remainder > 512) {
                size ++;
            }

            unit++;
        }

        // Clamps any negative value to 0 before it is shown.
        if (size < 0) {
            size = 0;
        }

        holder.sizeView.setText(size + " " + units[unit]);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attachment, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Removes the entry from the shared list and redraws every row. The position must be in range,
     * or ArrayList throws.
     */
    public void removeItem(int position) {
        files.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (files != null) {
            return files.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFile((FileViewHolder) holder, position);
    }

    public File getFile(int position) {
        return (File) files.get(position);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView dateView;
        TextView sizeView;

        public FileViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
            sizeView = itemView.findViewById(R.id.size);
        }
    }

    public FileAdapter(Context context, ArrayList files) {
        this.context = context;
        this.files = files;
    }
}
