package cn.torralor.exitpage.view;

/**
 * Re-reads the stored records when the view shows again, then message 8 refreshes the visible tab.
 */
final class VisibilityRefreshThread extends Thread {

	final ListAdView owner;

	VisibilityRefreshThread(ListAdView listAdView) {
		owner = listAdView;
	}

	@Override
	public final void run() {
		// Records are read before message 8 is sent, so the refresh sees them.
		ListAdView.loadUgcRecords(owner);
		owner.handler.sendEmptyMessage(8);
	}
}
