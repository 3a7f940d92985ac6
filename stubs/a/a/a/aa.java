// Stand-in for the shortened HTTP client library: the client, handed on to OkHttp.
package a.a.a;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class aa {
	/** The amount of each timeout is not in the calls; this fixed number of the given unit is used. */
	private static final long TIMEOUT = 30;
	private OkHttpClient client = new OkHttpClient();

	public void a(TimeUnit unit) {
		client = client.newBuilder().connectTimeout(TIMEOUT, unit).build();
	}

	public void b(TimeUnit unit) {
		client = client.newBuilder().readTimeout(TIMEOUT, unit).build();
	}

	public void c(TimeUnit unit) {
		client = client.newBuilder().writeTimeout(TIMEOUT, unit).build();
	}

	public ab a(ad request) {
		return new ab(client.newCall(request.request));
	}
}
