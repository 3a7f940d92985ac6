// Stand-in for the shortened HTTP client library: the request builder, handed on to OkHttp.
package a.a.a;

import okhttp3.Request;

public final class ae {
	private final Request.Builder builder = new Request.Builder();

	public ae b(String name, String value) {
		builder.header(name, value);
		return this;
	}

	public ae a(String url) {
		builder.url(url);
		return this;
	}

	public ae a(af body) {
		builder.post(body.body);
		return this;
	}

	public ad a() {
		return new ad(builder.build());
	}
}
