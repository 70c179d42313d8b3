/*
 * Draws a cover over the view, either a drawable or a flat colour when none is set, and erases it
 * along the finger's path with a CLEAR-mode stroke on a software layer. Beside the drawn path, it
 * keeps a grid of 4-pixel cells, marked by markLine, from which getScratchedRatio counts the
 * uncovered share in percent. onTouchEvent ties the two together: each down or move extends the
 * path, marks cells, redraws and reports the percent, and lifting reports onDetach. setScratchAll
 * uncovers everything, and resetView brings back the full cover.
 */
package com.cylarel.goAdfun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cover laid over the scratch card. While scratchable, a finger erases the cover along its path
 * (a stroke revealSize pixels wide); the scratched share is reported in percent while scratching
 * and when the finger lifts. The view starts covered and not scratchable.
 */
public class WScratchView extends View implements IWScratchView {

    /**
     * onScratch gets the percent after every down and move; within this class, onDetach is called
     * only with true, when the finger lifts or the gesture is cancelled.
     */
    public interface OnScratchCallback {
        void onScratch(float percentage);

        void onDetach(boolean fromUser);
    }

    /** Side, in pixels, of the cells in which the scratched area is counted. */
    private static final int CELL = 4;

    private Drawable mScratchDrawable;
    private int mOverlayColor = Color.GRAY;
    /**
     * Used as both the stroke width and, halved, the radius that markLine marks; 20 pixels give a
     * radius of 10.
     */
    private int mRevealSize = 20;
    /**
     * Until setScratchable(true), touches go down the background-click path in onTouchEvent.
     */
    private boolean mScratchable = false;
    private boolean mScratchAll = false;
    private boolean mBackgroundClickable = false;
    private OnScratchCallback mCallback;

    private final Paint mErasePaint = new Paint();
    private final Path mPath = new Path();
    private float mLastX;
    private float mLastY;
    /**
     * Indexed [column][row]; created on the first stroke and rebuilt when the view size changes,
     * while null means nothing has been scratched.
     */
    private boolean[][] mScratched;

    public WScratchView(Context context) {
        this(context, null);
    }

    public WScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR makes the pixels under the stroke transparent instead of painting them.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mErasePaint.setStyle(Paint.Style.STROKE);
        // The round cap makes a tap, a path with no length, leave a round dot.
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeWidth(mRevealSize);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setScratchDrawable(Drawable scratchDrawable) {
        mScratchDrawable = scratchDrawable;
        invalidate();
    }

    @Override
    public void setScratchBitmap(Bitmap scratchBitmap) {
        setScratchDrawable(new BitmapDrawable(getResources(), scratchBitmap));
    }

    @Override
    public void setOverlayColor(int color) {
        mOverlayColor = color;
        invalidate();
    }

    @Override
    public void setRevealSize(int revealSize) {
        // Changes the drawn stroke and the marked radius of later strokes; cells already marked
        // stay marked.
        mRevealSize = revealSize;
        mErasePaint.setStrokeWidth(revealSize);
    }

    @Override
    public void setScratchable(boolean state) {
        mScratchable = state;
    }

    @Override
    public boolean isScratchable() {
        return mScratchable;
    }

    @Override
    public void resetView() {
        mPath.reset();
        // Dropping the grid makes the ratio 0 until the next stroke builds a new one.
        mScratched = null;
        mScratchAll = false;
        invalidate();
    }

    @Override
    public float getScratchedRatio() {
        return getScratchedRatio(CELL);
    }

    /**
     * The scratched share of the view in percent, sampled every size pixels.
     */
    @Override
    public float getScratchedRatio(int size) {
        // setScratchAll answers 100 whatever the grid holds.
        if (mScratchAll) {
            return 100f;
        }
        if (mScratched == null) {
            return 0f;
        }
        // size becomes a stride in cells: a size of 4 or less visits every cell, and 16 visits
        // every fourth column and row, so a 100x100 view's 25x25 cells give 7x7 = 49 samples.
        int step = Math.max(1, size / CELL);
        int total = 0;
        int scratched = 0;
        for (int x = 0; x < mScratched.length; x += step) {
            for (int y = 0; y < mScratched[x].length; y += step) {
                total++;
                if (mScratched[x][y]) {
                    scratched++;
                }
            }
        }
        // For example, 10 marked cells out of 49 samples give about 20.4.
        return total == 0 ? 0f : scratched * 100f / total;
    }

    @Override
    public void setAntiAlias(boolean state) {
        mErasePaint.setAntiAlias(state);
    }

    @Override
    public void setScratchAll(boolean state) {
        mScratchAll = state;
        invalidate();
    }

    @Override
    public void setOnScratchCallback(OnScratchCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setBackgroundClickable(boolean clickable) {
        mBackgroundClickable = clickable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With everything uncovered, nothing is drawn, so whatever lies beneath shows through.
        if (mScratchAll) {
            return;
        }
        if (mScratchDrawable != null) {
            // Bounds are reset on every draw, so the cover follows size changes.
            mScratchDrawable.setBounds(0, 0, getWidth(), getHeight());
            mScratchDrawable.draw(canvas);
        } else {
            canvas.drawColor(mOverlayColor);
        }
        // The path is drawn last, over the cover, and clears it.
        canvas.drawPath(mPath, mErasePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not scratchable or fully uncovered, the touch is taken only if the background is
        // clickable and the base view handles it; returning false leaves it to other handlers.
        if (!mScratchable || mScratchAll) {
            return mBackgroundClickable && super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                // A zero-length segment, so a tap with no move still clears a dot.
                mPath.lineTo(x, y);
                markLine(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                // Marks from the previous event's point to this one, the same segment just added
                // to the path.
                markLine(mLastX, mLastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL return before the redraw and onScratch, so a lift reports only
                // onDetach.
                if (mCallback != null) {
                    mCallback.onDetach(true);
                }
                return true;
            // Other actions, such as a second pointer, are taken and ignored.
            default:
                return true;
        }
        // Saved only after a down or move, as the start of the next segment.
        mLastX = x;
        mLastY = y;
        invalidate();
        if (mCallback != null) {
            mCallback.onScratch(getScratchedRatio());
        }
        return true;
    }

    /** Marks the cells that a stroke from (x0, y0) to (x1, y1) uncovers. */
    private void markLine(float x0, float y0, float x1, float y1) {
        // Ceiling division counts a partial edge cell: a 102-pixel width gives 26 columns.
        int cols = Math.max(1, (getWidth() + CELL - 1) / CELL);
        int rows = Math.max(1, (getHeight() + CELL - 1) / CELL);
        // A grid from a different size is replaced, which drops its earlier marks.
        if (mScratched == null || mScratched.length != cols || mScratched[0].length != rows) {
            mScratched = new boolean[cols][rows];
        }
        float radius = mRevealSize / 2f;
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        // One sample point per cell length along the stroke; a 40-pixel move gives 10 steps and 11
        // points, counting both ends.
        int steps = Math.max(1, (int) (length / CELL));
        for (int i = 0; i <= steps; i++) {
            float cx = x0 + (x1 - x0) * i / steps;
            float cy = y0 + (y1 - y0) * i / steps;
            int minCol = Math.max(0, (int) ((cx - radius) / CELL));
            int maxCol = Math.min(cols - 1, (int) ((cx + radius) / CELL));
            int minRow = Math.max(0, (int) ((cy - radius) / CELL));
            int maxRow = Math.min(rows - 1, (int) ((cy + radius) / CELL));
            for (int c = minCol; c <= maxCol; c++) {
                for (int r = minRow; r <= maxRow; r++) {
                    float dx = c * CELL + CELL / 2f - cx;
                    float dy = r * CELL + CELL / 2f - cy;
                    // A cell counts when its centre lies within the radius of a sample point; with
                    // radius 10 around (10, 10), cell (0, 0) has its centre at (2, 2), a squared
                    // distance of 128 over 100, so it stays covered.
                    if (dx * dx + dy * dy <= radius * radius) {
                        mScratched[c][r] = true;
                    }
                }
            }
        }
    }
}
