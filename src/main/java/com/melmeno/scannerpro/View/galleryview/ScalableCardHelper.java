/*
 * Turns a RecyclerView with a LinearLayoutManager into a paged card gallery. A PagerSnapHelper
 * stops it on one card, edge offsets let the first and last cards reach the middle, and cards
 * shrink toward 0.85 the further they are from the centre. attachToRecyclerView must be called
 * before refreshCardPosition does anything; it swaps in a layout manager whose smooth scrolls
 * centre the target. Each scroll updates the scales, and when scrolling stops the centred card's
 * adapter position is reported if it changed.
 */
package com.melmeno.scannerpro.View.galleryview;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 横向 RecyclerView 的卡片画廊：一次滑一页并停在中间，两侧卡片缩小，停下时回报当前页
 */
public class ScalableCardHelper {

    private static final float SIDE_SCALE = 0.85f;

    /**
     * Weakly held so this helper does not keep the listener alive; once it is collected, page
     * changes are dropped.
     */
    private final WeakReference<OnPageChangeListener> mListener;
    private RecyclerView mRecyclerView;
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    /**
     * Starts at -1, which no adapter position matches.
     */
    private int mCurrentPosition = -1;

    public ScalableCardHelper(OnPageChangeListener listener) {
        mListener = new WeakReference<>(listener);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // smoothScrollToPosition 时把目标卡片滑到中间
            LinearLayoutManager old = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Keeps the old manager's orientation and reverse-layout flag.
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), old.getOrientation(), old.getReverseLayout()) {
                @Override
                public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State state, int position) {
                    LinearSmoothScroller scroller = new LinearSmoothScroller(rv.getContext()) {
                        @Override
                        public int calculateDxToMakeVisible(View view, int snapPreference) {
                            RecyclerView.LayoutManager lm = getLayoutManager();
                            // Returns the shift that puts the card's centre on the content centre;
                            // width 1080 with no padding and a card spanning 100 to 700 gives 540
                            // - 400 = 140.
                            int center = lm.getPaddingLeft() + (lm.getWidth() - lm.getPaddingLeft() - lm.getPaddingRight()) / 2;
                            return center - (view.getLeft() + view.getRight()) / 2;
                        }
                    };
                    scroller.setTargetPosition(position);
                    startSmoothScroll(scroller);
                }
            });
        }
        mSnapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 首尾卡片也能停在中间
                int position = parent.getChildAdapterPosition(view);
                int count = state.getItemCount();
                int itemWidth = view.getLayoutParams().width;
                // A width of 0 or less (match_parent, wrap_content or 0) is not a size, so the
                // card is measured against the parent width to get one.
                if (itemWidth <= 0) {
                    view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    itemWidth = view.getMeasuredWidth();
                }
                // Example: parent 1080 and card 800 give 140 px before the first card and after
                // the last; a card wider than the parent gets none.
                int edge = Math.max(0, (parent.getWidth() - itemWidth) / 2);
                outRect.left = position == 0 ? edge : 0;
                outRect.right = position == count - 1 ? edge : 0;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                pageScrolled();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only settled positions are reported, and only when they differ from the last
                    // one.
                    notifyPage(false);
                }
            }
        });
        refreshCardPosition();
    }

    /**
     * 数据变化后重新排版、缩放并回报当前页
     */
    public void refreshCardPosition() {
        if (mRecyclerView == null) return;
        // Posted so it runs after the pending layout, when the children and their widths are
        // current.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.invalidateItemDecorations();
                pageScrolled();
                notifyPage(true);
            }
        });
    }

    private void pageScrolled() {
        float center = mRecyclerView.getWidth() / 2f;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            // Distance from the centre as a fraction of the card width, capped at 1, with Math.max
            // guarding a zero width; 400 px off centre on an 800 px card gives 0.5 and scale
            // 0.925.
            float fraction = Math.min(1f, Math.abs(childCenter - center) / Math.max(1, child.getWidth()));
            float scale = 1f - (1f - SIDE_SCALE) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private void notifyPage(boolean always) {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        // The snap view is the child the snap helper would centre, so this is the card nearest the
        // middle.
        View snapView = mSnapHelper.findSnapView(lm);
        if (snapView == null) return;
        int position = lm.getPosition(snapView);
        if (position == RecyclerView.NO_POSITION) return;
        if (always || position != mCurrentPosition) {
            mCurrentPosition = position;
            OnPageChangeListener listener = mListener.get();
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}
