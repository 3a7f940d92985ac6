/*
 * Runs one GET of a URL away from the caller's thread for requestAsync, and prints any failure.
 */
package cn.torralor.exitpage.cache;

final class RequestThread extends Thread {
	final HttpHelper helper;
	final String url;
	
	RequestThread(HttpHelper helper, String url) {
		this.helper = helper;
		this.url = url;
	}
	
	@Override
	public final void run() {
		try {
			helper.getStream(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
