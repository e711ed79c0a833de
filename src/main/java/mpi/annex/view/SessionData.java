package mpi.annex.view;

import java.io.Serializable;

import mpi.annex.data.AnnexTranscription;

/**
 * What GetXML leaves for GetWaveformData under one key of the HTTP session.
 */
public class SessionData implements Serializable {
	private AnnexTranscription annexTranscription;
	private String audioFile;

	public void setAnnexTranscription(AnnexTranscription at) {
		this.annexTranscription = at;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	public String getAudioFile() {
		return audioFile;
	}
}
