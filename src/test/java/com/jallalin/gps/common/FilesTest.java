/*
 * Exercises the file explorer over the app's log directory. Files are written with a given size,
 * and the screen is opened on that folder through the dir_path extra. Rows are then tapped or
 * long-pressed to open, share or delete a file. The results are read from the started intents, the
 * list's item count and the snackbar text.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.FilesExplorerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.core.LogFiles;

public class FilesTest extends AppTest {
    private FilesExplorerActivity files;

    private File write(String name, int size) throws Exception {
        // Files go in the log directory, the folder the screen is then pointed at. The content is
        // size zero bytes, so only the length matters.
        File file = new File(LogFiles.instance.getLogDirectory(app), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Long-presses the row and picks "Share" (0) or "Delete" (1) from its options. */
    private void option(RecyclerView list, int position, int which) {
        longPressItem(list, position);
        // The options list comes from a framework android.app.AlertDialog, not the androidx one.
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(options).performItemClick(which);
    }

    private String snackbar() {
        return ((TextView) files.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void filesAreListedOpenedSharedAndDeleted() throws Exception {
        File report = write("report.pdf", 1600);
        Intent intent = new Intent(app, FilesExplorerActivity.class).putExtra("dir_path", report.getParent());
        files = Robolectric.buildActivity(FilesExplorerActivity.class, intent).setup().get();
        RecyclerView list = files.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        tapItem(list, 0);
        // 1600 bytes is about 1.56 KB and the row shows "2 KB", so sizes are rounded rather than
        // cut down to whole kilobytes.
        assertEquals("2 KB", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.size)).getText().toString());
        Intent open = Shadows.shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        option(list, 0, 0);
        // Sharing starts a chooser, and the send intent is wrapped in its EXTRA_INTENT extra.
        Intent share = Shadows.shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("report.pdf"));

        option(list, 0, 1);
        // Delete asks for confirmation, which confirm accepts.
        confirm();
        assertFalse(report.exists());
        // The row leaves the list only once the file is gone.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Deleted", snackbar());
    }

    @Test
    public void aFailedDeleteIsReported() throws Exception {
        File log = write("app.log", 10);
        Intent intent = new Intent(app, FilesExplorerActivity.class).putExtra("dir_path", log.getParent());
        files = Robolectric.buildActivity(FilesExplorerActivity.class, intent).setup().get();
        RecyclerView list = files.findViewById(R.id.recycler_view);
        // Removing the file after the list is built makes the later delete fail while the row is
        // still shown.
        log.delete();
        option(list, 0, 1);
        confirm();
        // A failed delete keeps the row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Failed to delete file.", snackbar());
    }
}
