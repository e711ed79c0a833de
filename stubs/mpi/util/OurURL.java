/*
 * Stand-in for the maker's URL wrapper (outside code): a URL read through the JDK.
 */
package mpi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class OurURL {
	private final URL url;

	public OurURL(String spec) throws MalformedURLException {
		url = new URL(spec);
	}

	public InputStream openStream() throws IOException {
		return url.openStream();
	}
}
