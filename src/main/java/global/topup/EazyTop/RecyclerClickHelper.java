/*
 * Registered as an item-touch listener, it feeds every touch to a GestureDetector. It claims the
 * event only when the detector reports a completed single tap over a row, so other gestures pass
 * on to normal scrolling.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// turns a tap on a RecyclerView row into onItemClick(row view, adapter position)
public class RecyclerClickHelper implements RecyclerView.OnItemTouchListener {

    public interface ClickCallback {
        void onItemClick(View view, int position);
    }

    private final ClickCallback callback;
    private final GestureDetector tapDetector;

    public RecyclerClickHelper(Context context, ClickCallback callback) {
        this.callback = callback;
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes tapDetector.onTouchEvent return true on the lifting event
                // of a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (child != null && tapDetector.onTouchEvent(event)) {
            // The position is RecyclerView.NO_POSITION (-1) when the row no longer has an adapter
            // item.
            callback.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
