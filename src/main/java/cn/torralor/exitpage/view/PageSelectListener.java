package cn.torralor.exitpage.view;

/**
 * Told by ScrollLayout which page it has scrolled to.
 */
public interface PageSelectListener {
	/**
	 * Receives whatever page index ScrollLayout reports after a scroll.
	 */
	void onPageSelected(int page);
}
