/*
 * Lists the files of the directory named in the dir_path extra, which start() puts on the intent.
 * A tap opens a file with the MIME type from getMimeType, and a long press offers Share or Delete.
 * Delete goes through a confirmation dialog into deleteFile, which offers Retry on failure. The
 * context, adapter and recyclerView fields are set in onCreate, and every dialog and listener
 * reads them later.
 */
package com.jallalin.gps.common.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.google.android.material.snackbar.Snackbar;

import adapter.FileAdapter;

import app.core.AppUtils;

import app.listener.RecyclerItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilesExplorerActivity extends AppCompatActivity {

    private Context context;
    private FileAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * The position captured here is the one deleted when Yes is pressed.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Confirm!")
                .setMessage("Do you want to delete file.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(position);
                    }
                })
                .setNegativeButton("No", null)
                .create();
        alertDialog.show();
    }

    /**
     * Removes the file from disk first and drops it from the list only on success. Any failure,
     * including a SecurityException, shows a Snackbar whose Retry calls this method again with the
     * same position.
     */
    private void deleteFile(final int position) {
        File file = adapter.getFile(position);
        try {
            // A false result is reported like a thrown exception, with Retry.
            boolean deleted = file.delete();
            if (deleted) {
                adapter.removeItem(position);
                Snackbar.make(recyclerView, "Deleted", Snackbar.LENGTH_LONG).show();
            } else {
                throw new java.io.IOException("Not deleted: " + file);
            }
        } catch (Exception e) {
            Snackbar snackbar = Snackbar.make(recyclerView, "Failed to delete file.", Snackbar.LENGTH_LONG);
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteFile(position);
                }
            });
            snackbar.show();
        }
    }

    public static String getMimeType(String fileName) {
        if (fileName.endsWith(".pdf")) {
            return "application/pdf";
        } else if (fileName.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            return "*/*";
        }
    }

    private void showFileOptions(final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setItems(new CharSequence[] { "Share", "Delete" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is looked up when an item is picked, so it reflects the current
                        // list.
                        File file = adapter.getFile(position);
                        // Item 0 is Share; the other item, Delete, still asks for confirmation.
                        if (which == 0)
                            AppUtils.shareFile(context, file.getAbsolutePath(), getMimeType(file.getName()));
                        else
                            showDeleteDialog(position);
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Launch through this, since onCreate reads the directory only from the dir_path extra.
     */
    public static void start(Context context, String dirPath) {
        Intent intent = new Intent(context, FilesExplorerActivity.class);
        intent.putExtra("dir_path", dirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_explorer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        String dir = getIntent().getStringExtra("dir_path");
        // Without a path or an existing directory the screen stays empty, and adapter and
        // recyclerView stay null.
        if (dir == null) {
            return;
        }

        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                return;
            }

            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // listFiles returns null when the path is not a listable directory. Arrays.asList then
            // throws a NullPointerException, which the catch below logs, and the list is left
            // without an adapter.
            adapter = new FileAdapter(context, new ArrayList<>(Arrays.asList(dirFile.listFiles())));
            recyclerView.setAdapter(adapter);
            // a tap opens the file, a long press offers share and delete
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    File file = adapter.getFile(position);
                    AppUtils.openFile(context, file.getAbsolutePath(), getMimeType(file.getName()));
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    showFileOptions(position);
                }
            }));
        } catch (Exception e) {
            Log.w("FilesExplorerActivity", "Error opening " + dir, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
