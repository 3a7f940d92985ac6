// Stand-in for the shortened HTTP client library: a response, handed on to OkHttp.
package a.a.a;

import okhttp3.Response;

public final class ah {
	private final Response response;

	ah(Response response) {
		this.response = response;
	}

	public int c() {
		return response.code();
	}

	public ai f() {
		return new ai(response.body());
	}
}
