// Stand-in for the shortened HTTP client library: one call, handed on to OkHttp.
package a.a.a;

import java.io.IOException;

import okhttp3.Call;

public final class ab {
	private final Call call;

	ab(Call call) {
		this.call = call;
	}

	public ah a() throws IOException {
		return new ah(call.execute());
	}
}
