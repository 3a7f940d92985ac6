// Stand-in for the shortened HTTP client library: a media type, handed on to OkHttp.
package a.a.a;

import okhttp3.MediaType;

public final class z {
	final MediaType type;

	private z(MediaType type) {
		this.type = type;
	}

	public static z a(String text) {
		return new z(MediaType.parse(text));
	}
}
