/*
 * Maps a file to a transcription type number by its lower-cased name ending; the numbers run from
 * 0 up to UNKNOWN, 6.
 */
package mpi.annex.data;

import java.io.File;

/**
 * The transcription type numbers and their file name extensions.
 */
public class DataUtil {
	public static final int EAF = 0;
	public static final int CHAT = 1;
	public static final int SHOEBOX = 2;
	public static final int PLAIN_TEXT = 3;
	public static final int XML_TEXT = 4;
	public static final int HTML_TEXT = 5;
	public static final int UNKNOWN = 6;

	public static int getAnnotationType(File f) {
		String name = f.getName().toLowerCase();
		if (name.endsWith(".eaf")) return EAF;
		if (name.endsWith(".cha")) return CHAT;
		if (name.endsWith(".sbx")) return SHOEBOX;
		if (name.endsWith(".txt")) return PLAIN_TEXT;
		if (name.endsWith(".xml")) return XML_TEXT;
		// Both .htm and .html count; any other ending, or none, gives UNKNOWN.
		if (name.endsWith(".htm") || name.endsWith(".html")) return HTML_TEXT;
		return UNKNOWN;
	}
}
