package app.adapter;

/** TEMPORARY shell until the real adapter (billing) compiles. */
public class PriceAdapter {
    public PriceAdapter(android.content.Context context, java.util.List items, boolean showIcon) {
    }
}
