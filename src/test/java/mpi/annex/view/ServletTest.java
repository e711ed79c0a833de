/*
 * Runs the GetXML and GetWaveformData servlets in an embedded Jetty server over a temporary corpus
 * folder, and checks their HTTP responses. Each test writes a transcription file, and sometimes a
 * WAV file, into that folder. It then calls GetXML under a key before GetWaveformData under the
 * same key, because the waveform request fails for a key that no GetXML call has loaded.
 */
package mpi.annex.view;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mpi.annex.util.AnnexUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private HttpClient client;
	private String base;

	@Before
	public void start() throws Exception {
		// Set before the server starts, so node ids such as sess/a.eaf resolve inside this test's
		// temporary folder.
		AnnexUtil.corpusDbURL = tmp.getRoot().getPath();
		// Port 0 lets the system choose a free port; the actual port is read back from the
		// connector once the server has started.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(GetXML.class, "/GetXML");
		context.addServlet(GetWaveformData.class, "/GetWaveformData");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The cookie manager keeps the servlet session cookie across calls, so state that GetXML
		// stores under a key is still there for the later GetWaveformData call.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Writes a transcription with a "words" tier holding one annotation from 0 to 500 ms, and an
	 * empty "notes" tier. Its media descriptor names the given file, which the servlet looks for
	 * in the same folder as the transcription.
	 */
	private void writeEaf(String media) throws Exception {
		new File(tmp.getRoot(), "sess").mkdir();
		Files.write(new File(tmp.getRoot(), "sess/a.eaf").toPath(), ("<ANNOTATION_DOCUMENT><HEADER>"
				+ "<MEDIA_DESCRIPTOR MEDIA_URL=\"file:///x/" + media + "\" MIME_TYPE=\"audio/x-wav\"/></HEADER>"
				+ "<TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"t1\" TIME_VALUE=\"0\"/><TIME_SLOT TIME_SLOT_ID=\"t2\" TIME_VALUE=\"500\"/></TIME_ORDER>"
				+ "<TIER TIER_ID=\"words\"><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a1\" TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\">"
				+ "<ANNOTATION_VALUE>hello</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION></TIER>"
				+ "<TIER TIER_ID=\"notes\"/></ANNOTATION_DOCUMENT>").getBytes(StandardCharsets.UTF_8));
	}

	/** Writes one second of 8000 Hz 16 bit audio: +-1000 for half a second, then +-8000. */
	private void writeWav(int channels) throws Exception {
		// One frame per sample index: 8000 samples, 2 bytes each, times the channel count.
		ByteBuffer b = ByteBuffer.allocate(8000 * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 8000; i++) {
			for (int c = 1; c <= channels; c++) {
				// Channel c is scaled by c and the sign alternates on every sample. So a 10 ms
				// window (80 samples) in the second half of channel 2 spans +16000 and -16000.
				b.putShort((short) ((i < 4000 ? 1000 : 8000) * c * (i % 2 == 0 ? -1 : 1)));
			}
		}
		AudioFormat f = new AudioFormat(8000, 16, channels, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), f, 8000),
				AudioFileFormat.Type.WAVE, new File(tmp.getRoot(), "sess/a.wav"));
	}

	@Test
	public void getXmlServesTranscriptionAndStreamingLink() throws Exception {
		writeEaf("a.wav");
		writeWav(1);
		HttpResponse<String> r = get("/GetXML?key=k1&nodeid=sess/a.eaf");
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		String xml = r.body();
		assertTrue(xml, xml.contains("<StreamingMedia URL=\"" + AnnexUtil.streamingURL + "sess/a.wav\" id=\"a.wav\"/>"));
		assertTrue(xml, xml.contains("<Tier name=\"words\"><AnnotationList><Annotation beginTime=\"0\" endTime=\"500\""));
		assertTrue(xml, xml.contains("<Tier name=\"notes\"><AnnotationList/>"));
	}

	@Test
	public void getXmlErrors() throws Exception {
		writeEaf("b.wav");
		String xml = get("/GetXML?key=k1&nodeid=sess/a.eaf").body();
		// b.wav was never written to the folder, so no streaming media is listed.
		assertTrue(xml, xml.contains("<StreamingMediaList/>"));
		HttpResponse<String> r = get("/GetXML?key=k1&nodeid=sess/none.eaf");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("none.eaf"));
		// A truncated document, to make parsing fail.
		Files.write(new File(tmp.getRoot(), "sess/bad.eaf").toPath(), "<TIER".getBytes());
		r = get("/GetXML?key=k1&nodeid=sess/bad.eaf");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("could not be parsed"));
	}

	@Test
	public void waveformDataFollowsTheSessionsMasterAudio() throws Exception {
		writeEaf("a.wav");
		writeWav(2);
		// Loads the transcription under key k1 first; the waveform request below depends on it.
		assertEquals(200, get("/GetXML?key=k1&nodeid=sess/a.eaf").statusCode());
		String[] lines = get("/GetWaveformData?key=k1&nodeid=sess/a.eaf&sender=wave&msPerPixel=10"
				+ "&borderPositions=0:100%25%25100:102").body().split("\n");
		assertEquals("wave:2:10", lines[0]);
		assertEquals(2 + 99 + 1, lines.length);
		// Each row holds the pixel index, then the maximum and minimum of each channel. Pixel 10
		// covers 100 to 110 ms, inside the first half second, so the values are 1000 and 2000.
		assertEquals("10\t1000\t-1000\t2000\t-2000", lines[11]);
		assertEquals("60\t8000\t-8000\t16000\t-16000", lines[61]);
		// Pixel 101 starts at 1010 ms, past the one second of audio, so every value is zero.
		assertEquals("101\t0\t0\t0\t0", lines[101]);
	}

	@Test
	public void waveformDataWithoutAudioIsEmpty() throws Exception {
		writeEaf("b.wav");
		get("/GetXML?key=k1&nodeid=sess/a.eaf");
		String[] lines = get("/GetWaveformData?key=k1&nodeid=sess/a.eaf&sender=w&msPerPixel=10"
				+ "&borderPositions=0:3").body().split("\n");
		// With no audio file found, the channel count in the header is 0.
		assertEquals("w:0:10", lines[0]);
		assertEquals("1\t0\t0\t0\t0", lines[2]);
		// Key k2 was never loaded through GetXML, so the request fails.
		HttpResponse<String> r = get("/GetWaveformData?key=k2&nodeid=sess/a.eaf&sender=w&msPerPixel=10"
				+ "&borderPositions=0:3");
		assertEquals(500, r.statusCode());
		assertTrue(r.body(), r.body().contains("No transcription loaded for key"));
	}
}
