/*
 * Holds one parsed transcription. Each parsing constructor creates empty media descriptor, tier
 * and stream collections, passes this instance to AnnexParser.parse to fill them, keeps the
 * returned flag as validity, and then scans the tiers to set hasVirtualTime. The getters return
 * the live lists, so callers share that state with this object. toXMLString rebuilds a DOM tree
 * from the media descriptors, streams, tiers and their annotations, and nodeToString serializes
 * it. getMasterMedia and getMasterAudio pick entries from the media list by position, mime type
 * and extraction source.
 */
package mpi.annex.data;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mpi.annex.util.AnnexUtil;
import mpi.util.OurURL;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnnexTranscription implements Serializable {

	// attached infos
	private String nodeId;
	/**
	 * Holds the result of AnnexParser.parse; it stays false for the nodeId-only constructor, which
	 * never parses.
	 */
	private boolean valid;
	/**
	 * True when at least one tier reports virtual time. It is computed once, after parsing, so
	 * later edits to the list returned by getTiers do not update it.
	 */
	private boolean hasVirtualTime;
	private ArrayList mediaDescriptors;
	private ArrayList tiers;
	private int type;
	private String info;
	/**
	 * Maps a stream id to its URL string; it is filled through addStream and written out as
	 * StreamingMedia elements.
	 */
	private HashMap streams;
	public AnnexTranscription(String nodeId, int type, File f) {
		this.nodeId = nodeId;
		this.type = type;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();

		// The parser fills mediaDescriptors, tiers and streams on this instance, so all three must
		// be created before this call.
		valid = AnnexParser.parse(f, type, this);

		hasVirtualTime = false;
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				hasVirtualTime = true;
				break;
			}
		} // for

	}

	public AnnexTranscription(String nodeId, int type, OurURL u) {
		this.nodeId = nodeId;
		this.type = type;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();

		valid = AnnexParser.parse(u, type, this);

		hasVirtualTime = false;
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				hasVirtualTime = true;
				break;
			}
		} // for

	}
	
	// TypFile version
	public AnnexTranscription(String nodeId, File eaf, File typFile) {
		this.nodeId = nodeId;
		this.type = DataUtil.SHOEBOX;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();

		// Registers typFile with the parser before the parse call that follows; a typ file
		// describes a Shoebox file, so that parse takes the fixed type DataUtil.SHOEBOX.
		AnnexParser.setTypFile(typFile);
		valid = AnnexParser.parse(eaf, DataUtil.SHOEBOX, this);

		hasVirtualTime = false;
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				hasVirtualTime = true;
				break;
			}
		} // for

	}


	public AnnexTranscription(String nodeId, File f) {
		this.nodeId = nodeId;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();

		// if nodeId is null, determine type of parsing from file
		if (nodeId != null) {
			this.type = AnnexUtil.getTypeFor(nodeId);
		}
		else {
			this.type = DataUtil.getAnnotationType(f);
		}
		valid = AnnexParser.parse(f, type, this);

		hasVirtualTime = false;
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				hasVirtualTime = true;
				break;
			}
		} // for

	}
	
	/**
	 * Creates an empty transcription without parsing: the type is DataUtil.UNKNOWN, valid stays
	 * false, and the collections start empty.
	 */
	public AnnexTranscription(String nodeId) {
		this.nodeId = nodeId;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();
		this.type = DataUtil.UNKNOWN;
		hasVirtualTime = false;
	}

	public AnnexTranscription(String nodeId, OurURL u) {
		this.nodeId = nodeId;
		mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();

		// type is only determined when a nodeId is given
		if (nodeId != null) {
			this.type = AnnexUtil.getTypeFor(nodeId);
		}
		valid = AnnexParser.parse(u, type, this);

		hasVirtualTime = false;
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				hasVirtualTime = true;
				break;
			}
		} // for
	}

	/**
	 * Because put is used, adding a duplicate id replaces the earlier URL.
	 */
	public void addStream (String s , String s1)
	{
		streams.put(s,s1);
	}

	public boolean hasVirtualTime() {
		return hasVirtualTime;
	}
	public boolean isValid() {
		return valid;
	}
	public String getNodeId() {
		return nodeId;
	}
	public int getType() {
		return type;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String name) {
		this.info = name;
	}

	public ArrayList getMediaDescriptors() {
		return mediaDescriptors;
	}
	public ArrayList getTiers() {
		return tiers;
	}
	/**
	 * @see <CODE>hasVirtualTime</CODE>
	 */
	public ArrayList getRealTiers() {
		// Builds a new list of the tiers without virtual time, in their original order;
		// getVirtualTiers returns the complementary set.
		ArrayList realTiers = new ArrayList();
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (! tier.hasVirtualTime) {
				realTiers.add(tier);
			} // if
		} // for
		return realTiers;
	}
	/**
	 * @see <CODE>hasVirtualTime</CODE>
	 */
	public ArrayList getVirtualTiers() {
		ArrayList vTiers = new ArrayList();
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = (AnnexTier)tiers.get(i);
			if (tier.hasVirtualTime) {
				vTiers.add(tier);
			} // if
		} // for
		return vTiers;
	}

	/**
	 * Returns null for an empty media list, otherwise always the descriptor at index 0.
	 */
	public AnnexMediaDescriptor getMasterMedia() {
		if (mediaDescriptors.size() == 0) {
			return null;
		}
		// just take the first one
		return (AnnexMediaDescriptor)mediaDescriptors.get(0);
	}

	/**
	 * Returns null rather than an empty list when there are no descriptors; otherwise it returns
	 * the live list itself.
	 */
	public ArrayList getAllMasterMedia()
	{
		if (mediaDescriptors.size() == 0)
		{
			return null;
		}

		return mediaDescriptors;

	}

	/**
	 * If the first descriptor's mime type contains "audio", that descriptor is returned. Otherwise
	 * the method looks for a descriptor extracted from it. For example, a master "a.mpg" of type
	 * "video/mpeg" with a descriptor at index 1 whose extractedFrom is "a.mpg" yields that
	 * descriptor.
	 */
	public AnnexMediaDescriptor getMasterAudio() {
		AnnexMediaDescriptor amd = getMasterMedia();
		if (amd != null) {
			if (amd.mimeType.indexOf("audio") >= 0) {
				return amd;
			}
		}
		else {
			return null;
		}
			
		// we use any media that is derived from extraction from amd
		for (int i=1; i<mediaDescriptors.size(); i++) {
			AnnexMediaDescriptor md = (AnnexMediaDescriptor)mediaDescriptors.get(i);

			if (md.extractedFrom != null && md.extractedFrom.equals(amd.fileName)) {
				return md;
			}
		}
		return null;
	}

	public String toXMLString() {
		String s = "";

	    //Now, make document
		DocumentImpl doc = new DocumentImpl();
		if(doc == null) {
			System.out.println("doc was null?!");
	    }

		Element rootElt = doc.createElement("AnnexTranscription");
		// The type attribute is always "eaf", whatever the type field holds.
		rootElt.setAttribute("type", "eaf");
		rootElt.setAttribute("nodeId", nodeId);

		// adding media descriptors as children
		Element mediaDescriptorsElt = doc.createElement("MediaDescriptors");

		for (int i=0; i<mediaDescriptors.size(); i++) {
			AnnexMediaDescriptor md = (AnnexMediaDescriptor)mediaDescriptors.get(i);

			Element mediaDescriptorElt = doc.createElement("MediaDescriptor");
			mediaDescriptorElt.setAttribute("fileName", md.fileName);
			mediaDescriptorElt.setAttribute("extractedFrom", md.extractedFrom);
			mediaDescriptorElt.setAttribute("offset", Long.toString(md.offset));
			mediaDescriptorElt.setAttribute("mimeType", md.mimeType);

			mediaDescriptorsElt.appendChild(mediaDescriptorElt);
			} // for
		rootElt.appendChild(mediaDescriptorsElt);

		// adding streaming media as children
		Element slElt = doc.createElement("StreamingMediaList");

		// The order of the StreamingMedia elements follows HashMap iteration and is therefore
		// unspecified.
		for (Iterator it = streams.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			String id = key.toString();
			String url = (String)streams.get(key);

			Element streamingMediaElt = doc.createElement("StreamingMedia");
			streamingMediaElt.setAttribute("id", id);
			streamingMediaElt.setAttribute("URL", url);

			slElt.appendChild(streamingMediaElt);
		} // for
		rootElt.appendChild(slElt);


		Element tiersElt = doc.createElement("TierList");

			for (int i=0; i<tiers.size(); i++) {
				AnnexTier at = (AnnexTier)tiers.get(i);
				String name = at.name;
				Element tierElt = doc.createElement("Tier");

				tierElt.setAttribute("name", name);
				// The parentTier attribute is written only when a parent exists, and
				// hasVirtualTime only when it is true, so a missing attribute means false.
				if (at.parentTier != null) {
					tierElt.setAttribute("parentTier", at.parentTier.name);
				}
				if (at.hasVirtualTime) {
					tierElt.setAttribute("hasVirtualTime", Boolean
							.toString(at.hasVirtualTime));
				}

				ArrayList al = at.annotations;

				Element annotsElt = doc.createElement("AnnotationList");

				for (int j = 0; j < al.size(); j++) {
					AnnexAnnotation aan = (AnnexAnnotation) al.get(j);

					Element aanElt = doc.createElement("Annotation");
					aanElt.appendChild(doc.createTextNode(aan.value));
					aanElt.setAttribute("beginTime", Long
							.toString(aan.beginTime));
					aanElt.setAttribute("endTime", Long.toString(aan.endTime));
					// If setting these attributes throws, a message is printed and the annotation
					// is still given idx and id and appended.
					try {
						Boolean b = aan.isTimeAligned;
						if (b) {
							aanElt.setAttribute("isTimeAligned", Boolean
									.toString(b.booleanValue()));
						}
						b = aan.interpolatedTime;
						if (b) {
							aanElt.setAttribute("interpolatedTime", Boolean
									.toString(b.booleanValue()));

						}
						if (aan != null && aan.refAnnotation != null) {
							String id = aan.refAnnotation.id;
							if (id != null && !id.equals("")) {
								aanElt.setAttribute("refAnnotation", id);
							}
						}
					} catch (Exception e) {
						System.out.println("Error setting attributes.");
					}
					// idx is the annotation's zero-based position within its tier's list.
					aanElt.setAttribute("idx", Integer.toString(j));
					if (aan.id != null && !aan.id.equals("")) {
						aanElt.setAttribute("id", aan.id);
					}

					annotsElt.appendChild(aanElt);
				} // for aan

				tierElt.appendChild(annotsElt);
				tiersElt.appendChild(tierElt);
			} // for tier

		rootElt.appendChild(tiersElt);

		// If serialization fails, the stack trace is printed and the initial empty string is
		// returned.
		try {
			s = nodeToString(rootElt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Uses an identity Transformer with UTF-8 output encoding and collects the text in a
	 * StringWriter.
	 */
	public String nodeToString(Node node) throws TransformerException {
	    Transformer transformer =
	        TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
	    StringWriter buffer = new StringWriter();
	    transformer.transform(new DOMSource(node), new StreamResult(buffer));
	    return buffer.getBuffer().toString();
	  }

}
