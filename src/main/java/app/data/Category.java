/*
 * Plain holder pairing a category id, title and subtitle with its list of items, all set once by
 * the constructor.
 */
package app.data;

import java.util.ArrayList;

public class Category
{
    public int categoryId;
    public String title;
    public String subtitle;
    public ArrayList items;

    public Category(int id, String title, String subtitle, ArrayList items)
    {
        this.categoryId = id;
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }

}
