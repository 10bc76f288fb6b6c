package at.jst.fireyak.helper.ViewActions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical split with three children in this order: the primary content (the map, top), the handle
 * the user drags, and the secondary content (bottom). Sizes are the primary's height in pixels; the
 * secondary gets the rest. It starts with the primary maximized.
 */
public class SplitView extends LinearLayout implements View.OnTouchListener {

    private View mPrimary, mHandle, mSecondary;
    private float mTouchStartY;
    private int mSizeAtTouchStart;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPrimary = getChildAt(0);
        mHandle = getChildAt(1);
        mSecondary = getChildAt(2);
        mHandle.setOnTouchListener(this);
        maximizePrimaryContent();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchStartY = event.getRawY();
            mSizeAtTouchStart = getPrimaryContentSize();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setPrimaryContentSize(mSizeAtTouchStart + (int) (event.getRawY() - mTouchStartY));
        }
        return true;
    }

    public int getPrimaryContentSize() {
        return mPrimary.getMeasuredHeight();
    }

    /**
     * Gives the primary content this height, at most the room left beside the handle.
     */
    public void setPrimaryContentSize(int size) {
        int max = getMeasuredHeight() - mHandle.getMeasuredHeight();
        if (max > 0 && size > max) {
            size = max;
        }
        setSizes(Math.max(size, 0), 0f, 1f);
    }

    public void maximizePrimaryContent() {
        setSizes(0, 1f, 0f);
    }

    public boolean isPrimaryContentMaximized() {
        return mSecondary.getMeasuredHeight() == 0;
    }

    public boolean isSecondaryContentMaximized() {
        return mPrimary.getMeasuredHeight() == 0;
    }

    private void setSizes(int primaryHeight, float primaryWeight, float secondaryWeight) {
        mPrimary.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, primaryHeight, primaryWeight));
        mSecondary.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, secondaryWeight));
    }
}
