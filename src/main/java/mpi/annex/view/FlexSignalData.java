package mpi.annex.view;

import java.io.File;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

/**
 * Reads the samples of a PCM WAV file (8 or 16 bit, mono or stereo). A file that cannot be read
 * gives 0 channels and 0 samples.
 */
public class FlexSignalData {
	private static Logger logger = Logger.getLogger("ANNEX.FlexSignalData");
	private int channels;
	private int bytesPerSample;
	private float sampleRate;
	/** Signed little-endian sample frames. */
	private byte[] data = new byte[0];

	/** Opens the first path of the list. */
	public void setMedia(ArrayList paths) {
		channels = 0;
		data = new byte[0];
		String path = (String) paths.get(0);
		try (AudioInputStream source = AudioSystem.getAudioInputStream(new File(path))) {
			AudioFormat f = source.getFormat();
			AudioFormat signed = new AudioFormat(f.getSampleRate(), f.getSampleSizeInBits(),
					f.getChannels(), true, false);
			try (AudioInputStream in = AudioSystem.getAudioInputStream(signed, source)) {
				data = in.readAllBytes();
			}
			bytesPerSample = f.getSampleSizeInBits() / 8;
			sampleRate = f.getSampleRate();
			channels = f.getChannels();
		} catch (Exception e) {
			logger.error("Cannot read audio file " + path + ": " + e);
		}
	}

	public int getNrOfChannels() {
		return channels;
	}

	private int frameAt(int ms) {
		int frames = channels == 0 ? 0 : data.length / (channels * bytesPerSample);
		return (int) Math.min(frames, Math.max(0, (long) ms * (long) sampleRate / 1000));
	}

	/** The number of sample frames from fromMs to toMs, cut at the file's end. */
	public int getSamplesNumber(int fromMs, int toMs) {
		return Math.max(0, frameAt(toMs) - frameAt(fromMs));
	}

	/** Fills out with the values of channel 1 or 2 from fromMs to toMs. */
	public void getSamples(int fromMs, int toMs, int channel, int[] out) {
		int from = frameAt(fromMs);
		int n = Math.min(out.length, getSamplesNumber(fromMs, toMs));
		for (int i = 0; i < n; i++) {
			int pos = ((from + i) * channels + channel - 1) * bytesPerSample;
			out[i] = bytesPerSample == 1 ? data[pos] : (data[pos + 1] << 8) | (data[pos] & 0xff);
		}
	}
}
