/*
 * A horizontal pager that lays its children side by side and scrolls one view width per page.
 * onInterceptTouchEvent takes the gesture once the finger moves sideways past the touch slop while
 * staying within it vertically. onTouchEvent then moves the content with the finger. On release it
 * snaps to a neighbour page on a fast fling, or otherwise to the nearest page. scrollToPage
 * animates with the Scroller, which computeScroll steps frame by frame, and reports the new page
 * to the listener.
 */
package cn.torralor.exitpage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.torralor.exitpage.cache.AdHelper;

public class ScrollLayout extends ViewGroup {
	private int currentPage;
	private int defaultPage = 0;
	private PageSelectListener scrollListener;
	private Scroller scroller;
	private VelocityTracker velocityTracker;

	private float downX;
	private float downY;
	private int touchSlop;
	/**
	 * Used as a flag, 0 for idle and 1 for dragging.
	 */
	private int isDragging = 0;

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		currentPage = defaultPage;

		ViewConfiguration config = ViewConfiguration.get(getContext());
		touchSlop = config.getScaledTouchSlop();
	}

	public final void scrollToSecondPage() {
		// Clamps the target to 1 or lower: three children give page 1, one child gives page 0. The
		// jump is instant, with no animation and no listener call.
		currentPage = Math.max(0, Math.min(1, getChildCount() - 1));
		scrollTo(currentPage * getWidth(), 0);
	}

	public final void scrollToPage(final int whichPage) {

		// Clamps into the child range. With 5 children, 7 becomes 4 and -1 becomes 0.
		int destPageIndex = Math.max(0, Math.min(whichPage,
				getChildCount() - 1));

		if (getScrollX() != (getWidth() * destPageIndex)) {
			final int delta = getWidth() * destPageIndex - getScrollX();

			// The duration is two thirds of a millisecond per pixel, so a 720 px move takes 480
			// ms. The listener must be set before any call that actually moves, because it is
			// called without a null check.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2
					/ 3);

			currentPage = destPageIndex;
			invalidate();

			scrollListener.onPageSelected(destPageIndex);
		}
	}

	public final void setScrollListener(final PageSelectListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs. postInvalidate asks for another frame, which
		// calls this again until the scroll ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a drag has started, moves go straight to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE) && (isDragging != 0)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// A down during an unfinished scroll animation is intercepted at once, so the finger
			// catches the moving page.
			isDragging = scroller.isFinished() ? 0 : 1;
			break;

		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(downX - x);
			final int yDiff = (int) Math.abs(downY - y);
			// With a slop of 16, a move of 30 px across and 5 px down starts a drag. A move of 30
			// and 20 leaves the event to the child.
			if (xDiff > touchSlop && yDiff < touchSlop) {
				isDragging = 1;
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isDragging = 0;
			break;
		}

		return isDragging != 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int count = getChildCount();

		int x = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				// Children sit edge to edge from x = 0. GONE children take no space.
				child.layout(x, 0, x + childWidth, child.getMeasuredHeight());
				x += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// A mode other than EXACTLY is only logged, and measuring continues.
		if (widthMode != MeasureSpec.EXACTLY) {
			AdHelper.logError("ScrollLayout",
					"ScrollLayout only can run at EXACTLY mode!");
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			AdHelper.logError("ScrollLayout",
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i) != null) {
				// Each child gets the parent's own specs, so each page is as wide as the layout.
				getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		// Re-applies the page offset after measuring. For example, page 2 at width 1080 gives
		// scrollX 2160.
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			// Only downX is reset here. downY keeps the value from onInterceptTouchEvent's
			// ACTION_DOWN.
			downX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// deltaX is positive when the finger moves left, which scrolls toward later pages.
			int deltaX = (int) (downX - x);
			int deltaY = (int) Math.abs(downY - y);
			downX = x;
			downY = y;
			// At the first or last page a drag past the edge is swallowed without scrolling.
			if (deltaX < 0 && currentPage == 0
					|| deltaX > 0 && currentPage == getChildCount() - 1) {
				AdHelper.logInfo("Don't MOVE");
				return true;
			} else if (deltaY < touchSlop) {
				scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker tracker = velocityTracker;
			// Velocity is in pixels per second. Above 600 (finger moving right) goes back a page,
			// and below -600 goes forward.
			tracker.computeCurrentVelocity(1000);

			final int initialVelocity = (int) tracker.getXVelocity();
			if ((initialVelocity > 600) && (currentPage > 0)) {
				AdHelper.logInfo("view to left");
				scrollToPage(currentPage - 1);
			} else if ((initialVelocity < -600)
					&& (currentPage < getChildCount() - 1)) {
				AdHelper.logInfo("view to right");
				scrollToPage(currentPage + 1);
			} else {
				final int width = getWidth();
				// Rounds to the nearest page. At width 1080, scrollX 600 gives (600+540)/1080 = 1,
				// and scrollX 500 gives 1040/1080 = 0.
				scrollToPage((getScrollX() + (width / 2)) / width);
			}

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}

			// falls through: lifting the finger also ends the drag
		case MotionEvent.ACTION_CANCEL:
			isDragging = 0;
			break;
		default:
			break;
		}

		return true;
	}
}
