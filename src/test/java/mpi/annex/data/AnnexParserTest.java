/*
 * Checks AnnexParser through AnnexTranscription on small EAF and Shoebox files written to a
 * temporary folder, and checks UTF8Validator and FlexEncReader on bytes and files. The EAF cases
 * cover interpolated slots, a reference to a later tier and media offsets. The invalid cases cover
 * malformed XML, a dangling reference, an unknown slot, an unparsed type and a missing file. The
 * Shoebox tests set the static typ file to null, so one test's setting cannot reach another.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnexParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * gloss precedes its parent tier words, and r1 refers forward to w2; t2 and t3 have no
	 * TIME_VALUE.
	 */
	static final String EAF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ANNOTATION_DOCUMENT><HEADER>"
			+ "<MEDIA_DESCRIPTOR MEDIA_URL=\"file:///c/a.mpg\" MIME_TYPE=\"video/mpeg\"/>"
			+ "<MEDIA_DESCRIPTOR MEDIA_URL=\"file:///c/a.wav\" MIME_TYPE=\"audio/x-wav\" EXTRACTED_FROM=\"file:///c/a.mpg\" TIME_ORIGIN=\"20\"/>"
			+ "</HEADER><TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"t1\" TIME_VALUE=\"100\"/><TIME_SLOT TIME_SLOT_ID=\"t2\"/>"
			+ "<TIME_SLOT TIME_SLOT_ID=\"t3\"/><TIME_SLOT TIME_SLOT_ID=\"t4\" TIME_VALUE=\"700\"/></TIME_ORDER>"
			+ "<TIER TIER_ID=\"gloss\" PARENT_REF=\"words\"><ANNOTATION><REF_ANNOTATION ANNOTATION_ID=\"r1\" ANNOTATION_REF=\"w2\">"
			+ "<ANNOTATION_VALUE>welt</ANNOTATION_VALUE></REF_ANNOTATION></ANNOTATION></TIER>"
			+ "<TIER TIER_ID=\"words\"><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"w1\" TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\">"
			+ "<ANNOTATION_VALUE>hello</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>"
			+ "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"w2\" TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t4\">"
			+ "<ANNOTATION_VALUE>world</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION></TIER>"
			+ "</ANNOTATION_DOCUMENT>";

	File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void eafIsParsedWithInterpolationAndForwardReferences() throws Exception {
		AnnexTranscription at = new AnnexTranscription(null, write("a.eaf", EAF));
		assertTrue(at.isValid());
		assertEquals(0, at.getType());
		assertEquals("a.wav", at.getMasterAudio().fileName);
		// The wav descriptor is the master audio, and its TIME_ORIGIN of 20 becomes the offset.
		assertEquals(20, at.getMasterAudio().offset);
		assertEquals(2, at.getRealTiers().size());
		assertEquals(0, at.getVirtualTiers().size());
		String xml = at.toXMLString();
		// t2 lies a third of the way from t1 (100) to t4 (700)
		assertTrue(xml, xml.contains("<Annotation beginTime=\"100\" endTime=\"300\" id=\"w1\" idx=\"0\" interpolatedTime=\"true\">hello</Annotation>"));
		// Both of w2's slots have values, so it is aligned rather than interpolated.
		assertTrue(xml, xml.contains("<Annotation beginTime=\"100\" endTime=\"700\" id=\"w2\" idx=\"1\" isTimeAligned=\"true\">world</Annotation>"));
		// r1 takes w2's times through the reference even though w2 is parsed later.
		assertTrue(xml, xml.contains("<Tier name=\"gloss\" parentTier=\"words\"><AnnotationList>"
				+ "<Annotation beginTime=\"100\" endTime=\"700\" id=\"r1\" idx=\"0\" refAnnotation=\"w2\">welt</Annotation>"));
		assertTrue(xml, xml.contains("extractedFrom=\"a.mpg\" fileName=\"a.wav\" mimeType=\"audio/x-wav\" offset=\"20\""));
	}

	@Test
	public void malformedOrUnparsedInputIsInvalid() throws Exception {
		assertFalse(new AnnexTranscription(null, write("bad.eaf", "<ANNOTATION_DOCUMENT><TIER")).isValid());
		// Only ANNOTATION_REF matches the replaced text, so r1 points at a missing w9; likewise,
		// in the next case only w2's TIME_SLOT_REF2 becomes t9.
		assertFalse(new AnnexTranscription(null, write("dangling.eaf", EAF.replace("\"w2\">", "\"w9\">"))).isValid());
		assertFalse(new AnnexTranscription(null, write("slot.eaf", EAF.replace("\"t4\">", "\"t9\">"))).isValid());
		// .cha is CHAT, which AnnexParser does not parse, so this transcription is invalid too.
		assertFalse(new AnnexTranscription(null, write("a.cha", "*CHI: hello")).isValid());
		assertFalse(new AnnexTranscription(null, new File(tmp.getRoot(), "missing.eaf")).isValid());
	}

	/**
	 * The \_sh header line is skipped, the line there continues the tx field, and record r2 has no
	 * mb field.
	 */
	static final String SBX = "\\_sh v3.0  400  Text\n\n\\ref r1\n\\tx hello\nthere\n\\mb hel lo\n\\ge hi\n\n"
			+ "\\ref r2\n\\tx world\n\\ge earth\n";

	@Test
	public void shoeboxWithoutTypFileHangsEveryTierOnTheRecordMarker() throws Exception {
		// No typ file, so ref is the record marker and every other tier hangs under it.
		AnnexParser.setTypFile(null);
		AnnexTranscription at = new AnnexTranscription(null, write("a.sbx", SBX));
		assertTrue(at.isValid());
		assertTrue(at.hasVirtualTime());
		assertEquals(4, at.getVirtualTiers().size());
		String xml = at.toXMLString();
		// Record r1's four fields take a1 to a4, so r2 starts at a5, one virtual second later.
		assertTrue(xml, xml.contains("<Tier hasVirtualTime=\"true\" name=\"ref\"><AnnotationList>"
				+ "<Annotation beginTime=\"0\" endTime=\"1000\" id=\"a1\" idx=\"0\">r1</Annotation>"
				+ "<Annotation beginTime=\"1000\" endTime=\"2000\" id=\"a5\" idx=\"1\">r2</Annotation>"));
		assertTrue(xml, xml.contains("<Tier hasVirtualTime=\"true\" name=\"tx\" parentTier=\"ref\"><AnnotationList>"
				+ "<Annotation beginTime=\"0\" endTime=\"1000\" id=\"a2\" idx=\"0\" refAnnotation=\"a1\">hello there</Annotation>"));
		assertTrue(xml, xml.contains("<Tier hasVirtualTime=\"true\" name=\"ge\" parentTier=\"ref\">"));
	}

	@Test
	public void shoeboxTypFileSetsRecordMarkerAndHierarchy() throws Exception {
		// ge hangs under mb and mb under tx; tx has no \mkrOverThis and falls back to ref.
		File typ = write("a.typ", "\\+DatabaseType Text\n\\mkrRecord ref\n\\+mkr ge\n\\mkrOverThis mb\n\\-mkr\n"
				+ "\\+mkr mb\n\\mkrOverThis tx\n\\-mkr\n\\-DatabaseType Text\n");
		AnnexTranscription at = new AnnexTranscription("n", write("a.sbx", SBX), typ);
		// Reset at once so the static typ file does not reach later parses.
		AnnexParser.setTypFile(null);
		assertTrue(at.isValid());
		assertEquals(DataUtil.SHOEBOX, at.getType());
		String xml = at.toXMLString();
		assertTrue(xml, xml.contains("name=\"mb\" parentTier=\"tx\"><AnnotationList>"
				+ "<Annotation beginTime=\"0\" endTime=\"1000\" id=\"a3\" idx=\"0\" refAnnotation=\"a2\">"));
		assertTrue(xml, xml.contains("name=\"ge\" parentTier=\"mb\"><AnnotationList>"
				+ "<Annotation beginTime=\"0\" endTime=\"1000\" id=\"a4\" idx=\"0\" refAnnotation=\"a3\">"));
		// record 2 has no mb field, so its ge annotation refers to nothing
		assertTrue(xml, xml.contains("<Annotation beginTime=\"1000\" endTime=\"2000\" id=\"a7\" idx=\"1\">earth</Annotation>"));
	}

	@Test
	public void utf8ValidatorRules() throws Exception {
		// One character each of one, two, three and four UTF-8 bytes.
		byte[] valid = "a\u00e9\u20ac\ud83d\ude00".getBytes(StandardCharsets.UTF_8);
		assertEquals(1 + 2 + 3, UTF8Validator.validateUTF8(valid, valid.length, false));
		byte[] broken = {(byte) 0xc3, 'a'};
		assertEquals(-1, UTF8Validator.validateUTF8(broken, broken.length, false));
		// Starts with two continuation bytes; the expected results differ only for the three-byte
		// prefix with the flag set.
		byte[] leading = {(byte) 0xa9, (byte) 0x80, 'a', (byte) 0xa9};
		assertEquals(-1, UTF8Validator.validateUTF8(leading, leading.length, false));
		assertEquals(-1, UTF8Validator.validateUTF8(leading, leading.length, true));
		assertEquals(0, UTF8Validator.validateUTF8(leading, 3, true));
		assertTrue(UTF8Validator.validateFile(write("u.txt", "caf\u00e9").getPath()));
		// An ISO-8859-1 e acute is a lone byte that fails UTF-8 validation, so FlexEncReader falls
		// back to ISO-8859-1 and reads the text back unchanged.
		File latin = tmp.newFile("l.txt");
		Files.write(latin.toPath(), "caf\u00e9 ok".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(UTF8Validator.validateFile(latin.getPath()));
		try (FlexEncReader r = new FlexEncReader(latin)) {
			assertEquals("caf\u00e9 ok", r.readLine());
		}
	}
}
