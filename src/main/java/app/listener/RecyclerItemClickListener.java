/*
 * Passes every touch on a row to a GestureDetector and reports which row the finger is on. The up
 * event of a tap becomes onItemClick, and a held press becomes onItemLongClick. The long-press
 * callback receives only the MotionEvent, so the RecyclerView is remembered from the latest
 * intercepted event. Only the tap's up event is claimed, so scrolling and the rows' own handling
 * of other events go on as before.
 */
package app.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into item clicks with the row's adapter
 * position. Touches outside any row are ignored.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final ItemClickListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Set on each intercepted event and null until the first one, which is why onLongPress checks
     * it.
     */
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent return true for a tap's up
                // event, and onInterceptTouchEvent uses that to report the click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The press position is matched against the list as last seen. A press between
                // rows finds no child and is dropped.
                View child = recyclerView == null ? null : recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        recyclerView = view;
        // Events outside any row never reach the detector.
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION when the row no longer matches an
            // adapter item, and the listener gets it unchanged.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true makes the RecyclerView take this up event, so the row's own views do
            // not also handle it.
            return true;
        }
        return false;
    }

    /**
     * Left empty because the only claimed event is a tap's final up, after which the gesture is
     * over.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
