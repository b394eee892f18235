/*
 * A PriceAdapter whose class alone switches PriceAdapter's binding into cart mode.
 */
package app.adapter;

import android.content.Context;

import java.util.List;

public class CartSummaryAdapter extends PriceAdapter {

    public CartSummaryAdapter(Context context, List items, boolean showIcon) {
        super(context, items, showIcon);
    }
}
