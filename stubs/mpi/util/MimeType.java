/*
 * Stand-in for the maker's mime type helper (outside code): hands on to the JDK's file name map.
 */
package mpi.util;

import java.net.URLConnection;

public class MimeType {
	public static String getMimeTypeStringFromExtension(String fileName) {
		return URLConnection.getFileNameMap().getContentTypeFor(fileName);
	}
}
