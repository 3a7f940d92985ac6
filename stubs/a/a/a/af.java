// Stand-in for the shortened HTTP client library: a request body, handed on to OkHttp.
package a.a.a;

import okhttp3.RequestBody;

public final class af {
	final RequestBody body;

	private af(RequestBody body) {
		this.body = body;
	}

	public static af a(z type, String content) {
		return new af(RequestBody.create(content, type.type));
	}
}
