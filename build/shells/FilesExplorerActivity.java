// TEMPORARY shell until the real com.jallalin.gps.common.activities.FilesExplorerActivity (GPS shell issue) compiles.
package com.jallalin.gps.common.activities;

import android.content.Context;
import android.content.Intent;

public class FilesExplorerActivity extends androidx.appcompat.app.AppCompatActivity {
    public static String getMimeType(String fileName) {
        if (fileName.endsWith(".pdf")) {
            return "application/pdf";
        } else if (fileName.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            return "*/*";
        }
    }

    public static void start(Context context, String dirPath) {
        Intent intent = new Intent(context, FilesExplorerActivity.class);
        intent.putExtra("dir_path", dirPath);
        context.startActivity(intent);
    }
}
