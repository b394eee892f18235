/*
 * Plain mutable holder tying an integer id and a label to a raw, untyped list of items.
 */
package app.core;

import java.util.ArrayList;

public class ItemGroup {
    public int id;
    public String label;
    public ArrayList items;

    public ItemGroup(int id, String label, ArrayList items) {
        this.id = id;
        this.label = label;
        this.items = items;
    }
}
