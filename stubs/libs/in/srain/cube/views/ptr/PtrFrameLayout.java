// Stand-in for ultra-ptr's in.srain.cube.views.ptr.PtrFrameLayout with pull-up-to-load-more (the
// served 1.0.11 has no load-more, so the package's used classes are replaced here). It holds a
// content view (the child given in the layout) with a header above it and a footer below it.
// A touch drag down while the handler allows a refresh pulls the header in; released past
// ratio x header height it starts onRefreshBegin. A drag up while a PtrDefaultHandler2 allows
// loading more pulls the footer in and, released past ratio x footer height, starts
// onLoadMoreBegin. refreshComplete() ends either and closes the frame.
package in.srain.cube.views.ptr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PtrFrameLayout extends ViewGroup {

    protected static final byte STATUS_IDLE = 0;
    protected static final byte STATUS_REFRESHING = 1;
    protected static final byte STATUS_LOADING_MORE = 2;

    private View mHeaderView;
    private View mFooterView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private byte mStatus = STATUS_IDLE;
    /** How far the frame is pulled: above 0 down (header shown), below 0 up (footer shown). */
    private float mOffset;
    private float mResistance = 1.7f;
    private float mRatioOfHeaderHeightToRefresh = 1.2f;
    private int mDurationToClose = 200;
    private int mDurationToCloseHeader = 1000;
    private boolean mKeepHeaderWhenRefresh;
    private float mLastY;
    private boolean mChildrenCancelled;
    private ValueAnimator mAnimator;

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void setHeaderView(View header) {
        mHeaderView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected void setFooterView(View footer) {
        mFooterView = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Any child other than the header and footer is the content. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child != mHeaderView && child != mFooterView) {
            mContent = child;
        }
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    /** A drag moves the frame by its distance divided by the resistance. */
    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        mRatioOfHeaderHeightToRefresh = ratio;
    }

    /** Milliseconds to slide back after a release that starts nothing, or to the loading place. */
    public void setDurationToClose(int duration) {
        mDurationToClose = duration;
    }

    /** Milliseconds to close the header or footer after refreshComplete(). */
    public void setDurationToCloseHeader(int duration) {
        mDurationToCloseHeader = duration;
    }

    /** Whether the header (and footer) stays in view while loading. */
    public void setKeepHeaderWhenRefresh(boolean keep) {
        mKeepHeaderWhenRefresh = keep;
    }

    /** Starts a refresh without a touch: onRefreshBegin is called at once. */
    public void autoRefresh() {
        if (mStatus == STATUS_IDLE) {
            startRefresh();
        }
    }

    /** Ends the refresh or the loading of more, and closes the frame. */
    public void refreshComplete() {
        byte old = mStatus;
        mStatus = STATUS_IDLE;
        onStatusChange(old, mStatus);
        moveTo(0, mDurationToCloseHeader);
    }

    /** Called when the status changes; the classic frame shows it in its header and footer. */
    protected void onStatusChange(byte oldStatus, byte newStatus) {
    }

    /** Called as a pull moves; overThreshold tells whether a release now would start loading. */
    protected void onPositionChange(float offset, boolean overThreshold) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /** The header sits just above the frame and the footer just below it, out of sight at rest. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        if (mHeaderView != null) {
            mHeaderView.layout(left, top - mHeaderView.getMeasuredHeight(),
                    left + mHeaderView.getMeasuredWidth(), top);
        }
        if (mContent != null) {
            mContent.layout(left, top, left + mContent.getMeasuredWidth(),
                    top + mContent.getMeasuredHeight());
        }
        if (mFooterView != null) {
            mFooterView.layout(left, bottom, left + mFooterView.getMeasuredWidth(),
                    bottom + mFooterView.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || mContent == null || mPtrHandler == null || mStatus != STATUS_IDLE) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getY();
                mChildrenCancelled = false;
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = (e.getY() - mLastY) / mResistance;
                mLastY = e.getY();
                if (mOffset == 0 && !(dy > 0 && canRefresh()) && !(dy < 0 && canLoadMore())) {
                    return super.dispatchTouchEvent(e);
                }
                float offset = mOffset + dy;
                // A pull down that is pushed back stops at rest, and so does a pull up.
                if (mOffset > 0 && offset < 0 || mOffset < 0 && offset > 0) {
                    offset = 0;
                }
                setOffset(offset);
                if (!mChildrenCancelled) {
                    // The content stops its own handling of this gesture (scroll, press).
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    mChildrenCancelled = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOffset != 0) {
                    if (isOverThreshold()) {
                        if (mOffset > 0) {
                            startRefresh();
                        } else {
                            startLoadMore();
                        }
                    } else {
                        moveTo(0, mDurationToClose);
                    }
                    return true;
                }
                if (mChildrenCancelled) {
                    return true;
                }
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    private boolean canRefresh() {
        return mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView);
    }

    private boolean canLoadMore() {
        return mPtrHandler instanceof PtrDefaultHandler2
                && ((PtrDefaultHandler2) mPtrHandler).checkCanDoLoadMore(this, mContent, mFooterView);
    }

    private boolean isOverThreshold() {
        if (mOffset > 0) {
            return mOffset >= height(mHeaderView) * mRatioOfHeaderHeightToRefresh;
        }
        return -mOffset >= height(mFooterView) * mRatioOfHeaderHeightToRefresh;
    }

    private static int height(View view) {
        return view == null ? 0 : view.getMeasuredHeight();
    }

    private void startRefresh() {
        mStatus = STATUS_REFRESHING;
        onStatusChange(STATUS_IDLE, mStatus);
        moveTo(mKeepHeaderWhenRefresh ? height(mHeaderView) : 0, mDurationToClose);
        mPtrHandler.onRefreshBegin(this);
    }

    private void startLoadMore() {
        mStatus = STATUS_LOADING_MORE;
        onStatusChange(STATUS_IDLE, mStatus);
        moveTo(mKeepHeaderWhenRefresh ? -height(mFooterView) : 0, mDurationToClose);
        ((PtrDefaultHandler2) mPtrHandler).onLoadMoreBegin(this);
    }

    private void moveTo(float target, int duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mOffset == target) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        if (mHeaderView != null) {
            mHeaderView.setTranslationY(offset);
        }
        if (mContent != null) {
            mContent.setTranslationY(offset);
        }
        if (mFooterView != null) {
            mFooterView.setTranslationY(offset);
        }
        if (mStatus == STATUS_IDLE && offset != 0) {
            onPositionChange(offset, isOverThreshold());
        }
    }
}
