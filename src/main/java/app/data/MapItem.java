/*
 * Plain holder for a titled entry with an icon drawable and a list of child items.
 */
package app.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class MapItem {
    public String title;
    public Drawable icon;
    public ArrayList items;

    public MapItem(String title, Drawable icon, ArrayList items) {
        this.title = title;
        this.icon = icon;
        this.items = items;
    }

}
