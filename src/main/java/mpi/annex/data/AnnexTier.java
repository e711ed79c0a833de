package mpi.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One tier of a transcription with its annotations in document order.
 */
public class AnnexTier implements Serializable {
	public String name;
	public AnnexTier parentTier;
	/** True when the annotations' times are virtual (Shoebox records), not media times. */
	public boolean hasVirtualTime;
	public ArrayList annotations = new ArrayList();
}
