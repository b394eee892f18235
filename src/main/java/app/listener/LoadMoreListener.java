/*
 * position is the adapter index of the row whose binding triggered the call.
 */
package app.listener;

/**
 * Called by a paged list's adapter when its last row is bound, to load the next page.
 */
public interface LoadMoreListener {
    void onLoadMore(int position);
}
