// Stand-in for the shortened HTTP client library: a response body, handed on to OkHttp.
package a.a.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class ai {
	private final ResponseBody body;

	ai(ResponseBody body) {
		this.body = body;
	}

	public String d() throws IOException {
		return body.string();
	}

	public BufferedSource c() {
		return body.source();
	}
}
