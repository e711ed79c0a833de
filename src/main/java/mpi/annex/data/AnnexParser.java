/*
 * Fills an AnnexTranscription from an EAF XML file or a Shoebox text file, chosen by the DataUtil
 * type number. The file form of parse returns false for other types and when parsing throws, and
 * anything already added stays in the transcription. The URL form copies the stream to a temporary
 * file and reuses the file form. EAF parsing turns time slots into milliseconds, interpolating
 * unset ones, and links tiers and references only once all are read. Shoebox parsing reads its
 * marker hierarchy from the typ file that setTypFile stores as static state for every later call.
 */
package mpi.annex.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import mpi.util.OurURL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills an AnnexTranscription's media descriptors and tiers from an EAF (type 0) or a Shoebox
 * (type 2) file. Other types are not parsed.
 */
public class AnnexParser {
	/** Shoebox record length in virtual milliseconds. */
	private static final long RECORD_MS = 1000;
	/**
	 * Null means no typ file: the record marker is ref and every other marker hangs under it.
	 */
	private static File typFile;

	/** Sets the Shoebox typ file that later Shoebox parses read their marker hierarchy from. */
	public static void setTypFile(File typ) {
		typFile = typ;
	}

	/** Returns false for unreadable or malformed input and for the types that are not parsed. */
	public static boolean parse(File f, int type, AnnexTranscription at) {
		try {
			if (type == DataUtil.EAF) {
				parseEAF(f, at);
				return true;
			}
			if (type == DataUtil.SHOEBOX) {
				parseShoebox(f, at);
				return true;
			}
		} catch (Exception e) {
			// Malformed numbers, unknown slots and unresolvable references thrown by either parser
			// all end here as false.
			e.printStackTrace();
		}
		return false;
	}

	public static boolean parse(OurURL u, int type, AnnexTranscription at) {
		try (InputStream in = u.openStream()) {
			// The temp file lets both parsers work on a File; the finally deletes it whether
			// parsing succeeds or not.
			File tmp = File.createTempFile("annex", null);
			try {
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return parse(tmp, type, at);
			} finally {
				tmp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String lastPathPart(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	private static void parseEAF(File f, AnnexTranscription at) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);

		NodeList mds = doc.getElementsByTagName("MEDIA_DESCRIPTOR");
		for (int i = 0; i < mds.getLength(); i++) {
			Element e = (Element) mds.item(i);
			AnnexMediaDescriptor md = new AnnexMediaDescriptor();
			md.fileName = lastPathPart(e.getAttribute("MEDIA_URL"));
			md.mimeType = e.getAttribute("MIME_TYPE");
			md.extractedFrom = lastPathPart(e.getAttribute("EXTRACTED_FROM"));
			String origin = e.getAttribute("TIME_ORIGIN");
			// A missing TIME_ORIGIN gives 0; a non-numeric one throws and fails the parse.
			md.offset = origin.equals("") ? 0 : Long.parseLong(origin);
			at.getMediaDescriptors().add(md);
		}

		// slot times in TIME_ORDER order; a slot without a value is interpolated between the
		// nearest slots that have one
		NodeList slots = doc.getElementsByTagName("TIME_SLOT");
		int n = slots.getLength();
		// times and aligned are indexed by slot position in document order, and slotIndex maps
		// slot ids to those positions.
		long[] times = new long[n];
		boolean[] aligned = new boolean[n];
		HashMap slotIndex = new HashMap();
		for (int i = 0; i < n; i++) {
			Element e = (Element) slots.item(i);
			slotIndex.put(e.getAttribute("TIME_SLOT_ID"), Integer.valueOf(i));
			aligned[i] = !e.getAttribute("TIME_VALUE").equals("");
			if (aligned[i]) {
				times[i] = Long.parseLong(e.getAttribute("TIME_VALUE"));
			}
		}
		for (int i = 0; i < n; i++) {
			if (aligned[i]) {
				continue;
			}
			int prev = i - 1;
			while (prev >= 0 && !aligned[prev]) prev--;
			int next = i + 1;
			while (next < n && !aligned[next]) next++;
			long before = prev >= 0 ? times[prev] : 0;
			if (next < n) {
				// With t1=100, t2 and t3 unset and t4=700, t2 gets 100 + 600*1/3 = 300 and t3 gets
				// 500; only aligned slots serve as ends, so fill order does not matter, and with
				// none before, the start is 0 at position -1.
				times[i] = before + (times[next] - before) * (i - prev) / (next - prev);
			} else {
				// Unset slots after the last value take that value, or 0 when no slot has one.
				times[i] = before;
			}
		}

		// annotations spans all tiers, so a later duplicate id replaces an earlier one as a
		// reference target.
		HashMap annotations = new HashMap();
		HashMap refIds = new HashMap();
		HashMap tierParents = new HashMap();
		LinkedHashMap tiers = new LinkedHashMap();
		NodeList tierElts = doc.getElementsByTagName("TIER");
		for (int i = 0; i < tierElts.getLength(); i++) {
			Element te = (Element) tierElts.item(i);
			AnnexTier tier = new AnnexTier();
			tier.name = te.getAttribute("TIER_ID");
			tiers.put(tier.name, tier);
			tierParents.put(tier, te.getAttribute("PARENT_REF"));
			at.getTiers().add(tier);

			// All descendants are returned, so ANNOTATION wrappers and ANNOTATION_VALUE elements
			// reach the tag check below and are skipped.
			NodeList annElts = te.getElementsByTagName("*");
			for (int j = 0; j < annElts.getLength(); j++) {
				Element ae = (Element) annElts.item(j);
				boolean alignable = ae.getTagName().equals("ALIGNABLE_ANNOTATION");
				if (!alignable && !ae.getTagName().equals("REF_ANNOTATION")) {
					continue;
				}
				AnnexAnnotation ann = new AnnexAnnotation();
				ann.id = ae.getAttribute("ANNOTATION_ID");
				NodeList values = ae.getElementsByTagName("ANNOTATION_VALUE");
				ann.value = values.getLength() > 0 ? values.item(0).getTextContent() : "";
				if (alignable) {
					int b = slot(slotIndex, ae.getAttribute("TIME_SLOT_REF1"));
					int en = slot(slotIndex, ae.getAttribute("TIME_SLOT_REF2"));
					ann.beginTime = times[b];
					ann.endTime = times[en];
					ann.isTimeAligned = Boolean.valueOf(aligned[b] && aligned[en]);
					ann.interpolatedTime = Boolean.valueOf(!ann.isTimeAligned.booleanValue());
				} else {
					// Times stay 0 until resolveRef copies them from the target.
					refIds.put(ann, ae.getAttribute("ANNOTATION_REF"));
				}
				annotations.put(ann.id, ann);
				tier.annotations.add(ann);
			}
		}

		// Resolved after all tiers exist because a child tier, such as gloss in the tests, may
		// precede its parent; an unknown PARENT_REF leaves parentTier null.
		for (Object o : tierParents.keySet()) {
			AnnexTier tier = (AnnexTier) o;
			tier.parentTier = (AnnexTier) tiers.get(tierParents.get(tier));
		}
		// references may point forward, so they are resolved once all annotations are known
		for (Object o : refIds.keySet()) {
			resolveRef((AnnexAnnotation) o, refIds, annotations, 0);
		}
	}

	private static int slot(HashMap slotIndex, String id) {
		Integer i = (Integer) slotIndex.get(id);
		if (i == null) {
			throw new IllegalArgumentException("Unknown time slot: " + id);
		}
		return i.intValue();
	}

	/** Sets the referenced annotation and takes its times, following chains of references. */
	private static void resolveRef(AnnexAnnotation ann, HashMap refIds, HashMap annotations, int depth) {
		if (ann.refAnnotation != null || !refIds.containsKey(ann)) {
			return;
		}
		AnnexAnnotation target = (AnnexAnnotation) annotations.get(refIds.get(ann));
		// A depth above the annotation count can only come from a reference cycle, which fails
		// like a dangling reference.
		if (target == null || depth > annotations.size()) {
			throw new IllegalArgumentException("Unresolvable reference in annotation " + ann.id);
		}
		// The target is resolved first, so if r1 refers to r2 and r2 refers to w1, both get w1's
		// times in any iteration order.
		resolveRef(target, refIds, annotations, depth + 1);
		ann.refAnnotation = target;
		ann.beginTime = target.beginTime;
		ann.endTime = target.endTime;
	}

	/** Reads a typ file's \mkrRecord and each marker's \mkrOverThis into over. */
	private static String readTyp(HashMap over) throws IOException {
		String record = "ref";
		if (typFile == null) {
			return record;
		}
		try (FlexEncReader r = new FlexEncReader(typFile)) {
			String marker = null;
			for (String line; (line = r.readLine()) != null; ) {
				// \+mkr and \-mkr bracket one marker's block, so \mkrOverThis counts only inside a
				// block and \mkrRecord only outside; \+mkr ge then \mkrOverThis mb maps ge to mb.
				String[] parts = line.trim().split("\\s+", 2);
				String value = parts.length > 1 ? parts[1].trim() : "";
				if (parts[0].equals("\\+mkr")) {
					marker = value;
				} else if (parts[0].equals("\\-mkr")) {
					marker = null;
				} else if (parts[0].equals("\\mkrOverThis") && marker != null) {
					over.put(marker, value);
				} else if (parts[0].equals("\\mkrRecord") && marker == null) {
					record = value;
				}
			}
		}
		return record;
	}

	private static void parseShoebox(File f, AnnexTranscription at) throws IOException {
		HashMap over = new HashMap();
		String recordMarker = readTyp(over);

		// the fields of each record, in order: {marker, value} pairs
		ArrayList records = new ArrayList();
		ArrayList markers = new ArrayList();
		ArrayList record = null;
		String[] field = null;
		try (FlexEncReader r = new FlexEncReader(f)) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.startsWith("\\_")) {
					continue;
				}
				if (line.startsWith("\\")) {
					String[] parts = line.substring(1).split("\\s+", 2);
					field = new String[] {parts[0], parts.length > 1 ? parts[1].trim() : ""};
					if (field[0].equals(recordMarker)) {
						record = new ArrayList();
						records.add(record);
					}
					// Fields before the first record are dropped, and clearing field drops their
					// continuation lines too.
					if (record == null) {
						field = null;
						continue;
					}
					if (!markers.contains(field[0])) {
						markers.add(field[0]);
					}
					record.add(field);
				} else if (field != null && !line.trim().equals("")) {
					// Joins with one space, so tx hello followed by the line there gives hello
					// there; blank lines are ignored.
					field[1] = (field[1] + " " + line.trim()).trim();
				}
			}
		}

		HashMap tiers = new HashMap();
		// Tiers follow first appearance, so the record marker, which opens every record, is always
		// first.
		for (int i = 0; i < markers.size(); i++) {
			AnnexTier tier = new AnnexTier();
			tier.name = (String) markers.get(i);
			tier.hasVirtualTime = true;
			tiers.put(tier.name, tier);
			at.getTiers().add(tier);
		}
		for (int i = 0; i < markers.size(); i++) {
			AnnexTier tier = (AnnexTier) tiers.get(markers.get(i));
			if (!tier.name.equals(recordMarker)) {
				// A marker with no \mkrOverThis, or whose parent marker never occurs in the file,
				// hangs on the record marker tier.
				tier.parentTier = (AnnexTier) tiers.get(over.get(tier.name));
				if (tier.parentTier == null) {
					tier.parentTier = (AnnexTier) tiers.get(recordMarker);
				}
			}
		}

		int id = 0;
		for (int i = 0; i < records.size(); i++) {
			// each field refers to the parent tier's first annotation in the same record
			HashMap firstInRecord = new HashMap();
			ArrayList made = new ArrayList();
			ArrayList fields = (ArrayList) records.get(i);
			for (int j = 0; j < fields.size(); j++) {
				String[] fd = (String[]) fields.get(j);
				AnnexAnnotation ann = new AnnexAnnotation();
				ann.id = "a" + (++id);
				ann.value = fd[1];
				// Record i spans i*1000 to (i+1)*1000 virtual ms, so the second record gets 1000
				// to 2000; ids keep counting across records.
				ann.beginTime = i * RECORD_MS;
				ann.endTime = (i + 1) * RECORD_MS;
				AnnexTier tier = (AnnexTier) tiers.get(fd[0]);
				tier.annotations.add(ann);
				made.add(new Object[] {tier, ann});
				// When a marker repeats in a record, only its first annotation becomes a reference
				// target.
				if (!firstInRecord.containsKey(tier)) {
					firstInRecord.put(tier, ann);
				}
			}
			// A second pass, since a child field may precede its parent's; a parent with no field
			// in this record leaves refAnnotation null.
			for (int j = 0; j < made.size(); j++) {
				Object[] pair = (Object[]) made.get(j);
				AnnexTier tier = (AnnexTier) pair[0];
				if (tier.parentTier != null) {
					((AnnexAnnotation) pair[1]).refAnnotation = (AnnexAnnotation) firstInRecord.get(tier.parentTier);
				}
			}
		}
	}
}
