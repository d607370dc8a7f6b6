/*
 * Lets a header be dragged vertically inside a layout, shrinking toward its bottom-right corner as
 * it moves down while the view below it fades out. A ViewDragHelper moves the header. Its callback
 * stores the header's top and a 0 to 1 drag offset, then requests layout so onLayout places the
 * header and the bottom view from that stored top. Taps on the header act on the player or slide
 * the header back up, and a horizontal fling at the lowest position fades the whole layout out and
 * stops playback. EventBus gets code 3 on each slide or release and code 4 when the layout is
 * hidden.
 */
package com.miviren.live.football.utils;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.LinearLayoutCompat;

import androidx.core.view.ViewCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.miviren.live.football.R;
import com.miviren.live.football.models.UpdateMainActivityView;

/**
 * Creating draggable view of youtube player, similar to the android youtube app.
 */

public class YoutubeLayout extends LinearLayoutCompat {
    /**
     * Handles flings only: the swipe must be mostly horizontal and exceed 100 pixels and 100
     * pixels per second. For example dx 150, dy 20 and velocityX 500 qualifies and fades out to
     * the right. A qualifying fling returns true even when nothing is hidden.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    try {
                        float diffX = e2.getX() - e1.getX();
                        float diffY = e2.getY() - e1.getY();
                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                                // Bottom alpha is 0 only when dragOffset is 1, so dismissal works
                                // only from the lowest position.
                                if (bottomView.getAlpha() == 0) {
                                    if (diffX > 0) {
                                        hideWithAnimation(Techniques.FadeOutRight);
                                    } else {
                                        hideWithAnimation(Techniques.FadeOutLeft);
                                    }
                                }
                                return true;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return false;
                }
            });
    /**
     * Moves only the header view, through DragCallback.
     */
    private final androidx.customview.widget.ViewDragHelper dragHelper;
    /**
     * Pixels the header can travel, the layout height minus the header height, recomputed in every
     * onLayout.
     */
    private int dragRange;
    /**
     * headerTop divided by dragRange: 0 with the header at the top, 1 at the bottom.
     */
    private float dragOffset;
    /**
     * Where the current gesture went down, used for the tap and swipe-direction checks.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Last top reported by the drag helper; onLayout places the header from it, so a relayout
     * keeps the dragged position.
     */
    private int headerTop;
    private WebView webView;
    private View headerView;
    private View bottomView;
    private PlayerView playerView;

    public YoutubeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A sensitivity of 1 keeps the helper's normal touch slop.
        dragHelper = androidx.customview.widget.ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public YoutubeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Plays a 150 ms fade on the whole layout. When it ends, an attached ExoPlayer player is
     * stopped and released, or else the web view is paused and its history and cache cleared; the
     * layout then turns invisible and posts code 4.
     */
    private void hideWithAnimation(Techniques hideTechnique) {
        YoYo.with(hideTechnique).duration(150).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                    playerView.getPlayer().stop();
                    playerView.getPlayer().release();
                } else {
                    webView.onPause();
                    webView.pauseTimers();
                    webView.clearHistory();
                    webView.clearCache(true);
                }
                setVisibility(INVISIBLE);
                org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateMainActivityView(4));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(YoutubeLayout.this);
    }

    /**
     * Pointer coordinates are local to this layout, so the layout's screen offset is added before
     * comparing with the view's screen rectangle, whose right and bottom edges are exclusive.
     */
    private boolean isPointInView(View view, int pointerX, int pointerY) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] layoutLocation = new int[2];
        this.getLocationOnScreen(layoutLocation);
        pointerX += layoutLocation[0];
        pointerY += layoutLocation[1];
        return (pointerX >= viewLocation[0] && pointerX < (viewLocation[0] + view.getWidth())) &&
                (pointerY >= viewLocation[1] && pointerY < (viewLocation[1] + view.getHeight()));
    }

    /**
     * The target top is top padding plus offset times dragRange, e.g. padding 0, dragRange 1200
     * and offset 1 give 1200. When smoothSlideViewTo has to move, the invalidation lets
     * computeScroll run the animation frame by frame. Code 3 is posted whether or not the header
     * moves.
     */
    private void slideTo(float slideOffset) {
        int x = getPaddingTop();
        int y = (int) (x + slideOffset * dragRange);
        if (dragHelper.smoothSlideViewTo(headerView, headerView.getLeft(), y)) ViewCompat.postInvalidateOnAnimation(this);
        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateMainActivityView(3));
    }

    @Override
    public void computeScroll() {
        // Advances a settle started by slideTo or onViewReleased and keeps requesting frames until
        // it completes.
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    public View getBottomView() {
        return bottomView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void collapse() {
        // Offset 0 puts the header back at the top, full size, with the bottom view opaque.
        slideTo(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All four views must exist among the inflated children, because the later handlers use
        // them without null checks.
        webView = findViewById(R.id.webView);
        headerView = findViewById(R.id.headerView);
        bottomView = findViewById(R.id.bottomView);
        playerView = findViewById(R.id.playerView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        boolean interceptTap = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                // A down on the header is intercepted so its taps and drags reach onTouchEvent.
                interceptTap = dragHelper.isViewUnder(headerView, (int) x, (int) y);
                break;

            case MotionEvent.ACTION_MOVE:
                final float xDistance = Math.abs(x - touchDownX);
                final float yDistance = Math.abs(y - touchDownY);
                final int slop = dragHelper.getTouchSlop();
                // Once the finger has passed the slop vertically but moved further sideways than
                // up or down, the drag is cancelled and the event is left to the children.
                if (yDistance > slop && xDistance > yDistance) {
                    dragHelper.cancel();
                    return false;
                }
                break;
        }
        // Otherwise the helper decides; the header-tap flag can be true only on ACTION_DOWN.
        return dragHelper.shouldInterceptTouchEvent(ev) || interceptTap;
    }

    @Override
    protected void onLayout(boolean changed, int leftInput, int top, int right, final int bottom) {
        // The incoming left and top are ignored, and children are placed from 0 and headerTop.
        dragRange = getHeight() - headerView.getHeight();
        headerView.layout(0, headerTop, right, headerTop + headerView.getMeasuredHeight());
        // The bottom view spans from the header's bottom to headerTop plus bottom, e.g. headerTop
        // 0, header 300 and bottom 1800 give 300 to 1800, so it moves down with the header.
        bottomView.layout(0, headerTop + headerView.getMeasuredHeight(), right, headerTop + bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The helper sees every event first, so drags keep working whatever this method returns.
        dragHelper.processTouchEvent(ev);
        boolean isHeaderViewUnder;
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
            // ACTION_DOWN falls through here after recording the start point.
            case MotionEvent.ACTION_MOVE:
                isHeaderViewUnder = dragHelper.isViewUnder(headerView, (int) x, (int) y);
                break;

            case MotionEvent.ACTION_UP:
                isHeaderViewUnder = dragHelper.isViewUnder(headerView, (int) x, (int) y);
                final float dx = x - touchDownX;
                final float dy = y - touchDownY;
                final int slop = dragHelper.getTouchSlop();
                // A tap is a release within the slop radius of the down point, compared squared,
                // e.g. slop 8 with dx 3 and dy 4 gives 25, below 64.
                if (dx * dx + dy * dy < slop * slop && isHeaderViewUnder) {
                    if (dragOffset == 0) { // Header tapped.
                        // At the top, a tap clicks the player's logTxt control when a player is
                        // shown, or else reloads and resumes the shown web page; a tap on a
                        // lowered header slides it back up.
                        if (playerView.getVisibility() == VISIBLE && playerView.getPlayer() != null) {
                            playerView.findViewById(R.id.logTxt).performClick();
                        } else if (webView.getVisibility() == VISIBLE && webView.getUrl() != null) {
                            webView.loadUrl(webView.getUrl());
                            webView.onResume();
                            webView.resumeTimers();
                        }
                        break;
                    } else collapse();
                }
                break;

            default:
                isHeaderViewUnder = dragHelper.isViewUnder(headerView, (int) x, (int) y);
                break;
        }
        // The fling detector receives every event that reaches this method.
        gestureDetector.onTouchEvent(ev);
        // The event is consumed when it lands on the header or anywhere on the bottom view;
        // otherwise false lets the parent handle it.
        return isHeaderViewUnder && isPointInView(headerView, (int) x, (int) y) ||
                isPointInView(bottomView, (int) x, (int) y);
    }

    public void expand() {
        // Offset 1 puts the header at the bottom at half size, with the bottom view transparent.
        slideTo(1);
    }

    private class DragCallback extends androidx.customview.widget.ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the header can be captured for dragging.
            return child == headerView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragRange;
        }

        @Override
        public void onViewPositionChanged(View changedView, int leftInput, int top, int childDeltaX, int childDeltaY) {
            // Example: dragRange 1200 and top 600 give offset 0.5, a header scale of 0.75 about
            // its bottom-right corner and a bottom alpha of 0.5.
            headerTop = top;
            dragOffset = (float) top / dragRange;
            headerView.setPivotX(headerView.getWidth());
            headerView.setPivotY(headerView.getHeight());
            headerView.setScaleX(1 - dragOffset / 2);
            headerView.setScaleY(1 - dragOffset / 2);
            bottomView.setAlpha(1 - dragOffset);
            // Relayout is needed because onLayout fixes the children's final positions from
            // headerTop.
            requestLayout();
        }

        @Override
        public void onViewReleased(View releasedChild, float xVelocity, float yVelocity) {
            int top = getPaddingTop();
            // Downward velocity, or a still release past halfway, settles at the bottom, and any
            // upward velocity settles at the top. For example offset 0.6 with yVelocity 0 goes
            // down, but with yVelocity -50 it goes up.
            if (yVelocity > 0 || (yVelocity == 0 && dragOffset > 0.5f)) top += dragRange;
            org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateMainActivityView(3));
            // The settle then runs through computeScroll after this invalidate.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
            invalidate();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = getPaddingTop();
            // The drag stops short of the full dragRange by the header's bottom padding.
            final int bottomBound = getHeight() - headerView.getHeight() - headerView.getPaddingBottom();
            return Math.min(Math.max(top, topBound), bottomBound);
        }
    }
}
