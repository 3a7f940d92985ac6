// Stand-in for the shortened HTTP client library: a built request, handed on to OkHttp.
package a.a.a;

import okhttp3.Request;

public final class ad {
	final Request request;

	ad(Request request) {
		this.request = request;
	}
}
