/*
 * Plain stand-in for the client of the anonymizing streaming-preparation server, which is not
 * rebuilt: it contacts no server and makes the link path from the media id.
 */
package mpi.corpusstructure;

public class StreamingPreparation {
	public StreamingPreparation(String dbUrl, String user, String password, String host, int port) {
	}

	public String getStreamingLinkString(String mediaId) {
		return mediaId;
	}

	public void close() {
	}
}
