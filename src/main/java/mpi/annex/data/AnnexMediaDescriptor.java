package mpi.annex.data;

import java.io.Serializable;

/**
 * One media file that a transcription refers to, as read from its header.
 */
public class AnnexMediaDescriptor implements Serializable {
	public String fileName;
	public String mimeType;
	/** File name of the media this one was extracted from, or null. */
	public String extractedFrom;
	public long offset;
}
