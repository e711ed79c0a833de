package mpi.annex.data;

import java.io.Serializable;

/**
 * One annotation; times are in milliseconds.
 */
public class AnnexAnnotation implements Serializable {
	public String id;
	public String value;
	public long beginTime;
	public long endTime;
	/**
	 * The parser sets exactly one of these two flags for each alignable EAF annotation; both stay
	 * false for reference and Shoebox annotations.
	 */
	public Boolean isTimeAligned = Boolean.FALSE;
	public Boolean interpolatedTime = Boolean.FALSE;
	public AnnexAnnotation refAnnotation;
}
