/*
 * Stand-in for android.net.http.AndroidHttpClient, which newer Android SDKs no longer ship:
 * only the member the app calls.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

	/**
	 * The entity's stream, un-gzipped when its Content-Encoding is gzip.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream stream = entity.getContent();
		if (stream == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(stream);
		}
		return stream;
	}
}
