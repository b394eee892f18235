/*
 * Draws a page indicator under a horizontally scrolling RecyclerView laid out by a
 * FlexboxLayoutManager. It paints one faint dot per item plus a white dot that slides between them
 * as the first visible item scrolls off. getItemOffsets reserves a bottom strip for the dots, and
 * onDrawOver paints into that strip after the items are drawn. All sizes are dp values scaled by
 * the system display density.
 */
package app.adapter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.Px;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

public class DotsItemDecoration extends RecyclerView.ItemDecoration {
    @ColorInt
    private final int activeColor = Color.WHITE;
    @ColorInt
    private final int inactiveColor = 0x66FFFFFF;
    /**
     * Read from the system resources, so no Context is needed; at density 2.0 the dots are 8 px
     * wide with 16 px gaps.
     */
    private static final float density = Resources.getSystem()
            .getDisplayMetrics().density;
    @Px
    private final int bottomMargin = (int) (16 * density);
    @Px
    private final float strokeWidth = 4 * density;
    @Px
    private final float dotSize = 4 * density;
    @Px
    private final float dotSpacing = 8 * density;

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final Paint paint = new Paint();

    public DotsItemDecoration() {
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void getItemOffsets(
            @androidx.annotation.NonNull Rect outRect, @androidx.annotation.NonNull View view, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets the same bottom offset, which leaves the strip under the row where the
        // dots are drawn.
        outRect.bottom = this.bottomMargin;
    }

    @Override
    public void onDrawOver(@androidx.annotation.NonNull Canvas c, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int dotsTotal = parent.getAdapter().getItemCount();
        final int safeItemMarginCount = Math.max(0, dotsTotal - 1);
        // The row of dots is n dots plus n-1 gaps, with max keeping the gap count at zero for an
        // empty adapter. For example, 3 dots at density 1 give 3*4 + 2*8 = 20 px, centred by
        // halving what is left of the parent width.
        float dotsTotalWidth = dotsTotal * this.dotSize + safeItemMarginCount * this.dotSpacing;
        float startX = (parent.getWidth() - dotsTotalWidth) / 2.0f;
        // The dot centre line sits halfway down the reserved bottom strip.
        float dotY = parent.getHeight() - this.bottomMargin / 2.0f;
        this.drawDots(c, startX, dotY, dotsTotal);
        FlexboxLayoutManager lm = (FlexboxLayoutManager) parent.getLayoutManager();
        int linearSnapFirstPos = lm.findFirstVisibleItemPosition();
        if (linearSnapFirstPos != RecyclerView.NO_POSITION) {
            final View firstPosSnapView = lm.findViewByPosition(linearSnapFirstPos);
            final int firstPosStart = firstPosSnapView.getLeft();
            final int firstPosWidth = firstPosSnapView.getWidth();
            final int firstPosEnd = firstPosSnapView.getRight();
            // Progress is how far the first visible item has scrolled past the left edge, as a
            // fraction of its width, then eased; e.g. left -50 on a 200 px item gives 0.25, about
            // 0.15 after easing.
            float progress = interpolator.getInterpolation((float)(-firstPosStart) / (float) firstPosWidth);
            this.drawActiveDot(c, startX, dotY, linearSnapFirstPos, progress);
        }
    }

    private void drawDots(Canvas c, float startX, float startY, int itemCount) {
        paint.setColor(this.inactiveColor);
        final float itemWidth = this.dotSize + this.dotSpacing;
        float x = startX;
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(x, startY, this.dotSize / 2.0f, this.paint);
            x += itemWidth;
        }
    }

    private void drawActiveDot(Canvas c, float startX, float startY,
                               int currentPos, @FloatRange(from = 0.0, to = 1.0) float progress) {
        this.paint.setColor(this.activeColor);

        // The active dot starts at its own slot and moves toward the next one by progress times
        // one dot pitch.
        float highlightStart = startX + (this.dotSize + this.dotSpacing) * currentPos;
        if (progress != 0.0f) {
            highlightStart += (this.dotSize * progress + this.dotSpacing * progress);
        }

        c.drawCircle(highlightStart, startY, this.dotSize / 2.0f, this.paint);
    }
}
