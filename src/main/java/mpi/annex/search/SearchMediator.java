package mpi.annex.search;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mpi.annex.data.DataUtil;

/**
 * Mediates between the domain panels of the search tool's queries and the search domain, a corpus
 * folder. The domain is scanned in a background thread, counting the files of each type.
 */
public class SearchMediator {
	private static final String[] TYPE_NAMES =
			{"-eaf-", "-chat-", "-shoebox-", "-plaintext-", "-xmltext-", "-htmltext-"};
	protected File domain;
	/** Files per DataUtil type; null when the domain folder cannot be read. */
	private volatile int[] counts;
	private volatile float progress;
	private volatile int scans;
	private Map panels = new LinkedHashMap();
	private Map queryTypes = new HashMap();

	public SearchMediator(File domain) {
		this.domain = domain;
	}

	/** Registers the panel and starts the domain scan unless one has run or is running. */
	public synchronized void addDomainPanel(String queryId, SearchDomainPanel panel) {
		panels.put(queryId, panel);
		if (scans == 0) {
			startScan();
		}
	}

	/** Starts a scan in a background thread; the progress is 0 until it is done. */
	private synchronized void startScan() {
		final int scan = ++scans;
		progress = 0f;
		new Thread(() -> scan(scan)).start();
	}

	/** Counts the domain's files by type and publishes the counts if no later scan has started. */
	protected void scan(int scan) {
		ArrayList files = new ArrayList();
		boolean readable = collect(domain, files);
		int[] c = new int[DataUtil.UNKNOWN + 1];
		for (int i = 0; i < files.size(); i++) {
			c[DataUtil.getAnnotationType((File) files.get(i))]++;
			if (scan == scans) {
				progress = (float) (i + 1) / (files.size() + 1);
			}
		}
		synchronized (this) {
			if (scan == scans) {
				counts = readable ? c : null;
				progress = 1f;
			}
		}
	}

	private static boolean collect(File dir, ArrayList files) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return false;
		}
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory()) {
				collect(entries[i], files);
			} else {
				files.add(entries[i]);
			}
		}
		return true;
	}

	/** From 0 to 1 (done). */
	public float getDomainInitializationProgress(String queryId) {
		return progress;
	}

	/** The number of files of the types that the query chose, EAF files when it chose none. */
	public int getDomainSize(String queryId) {
		int[] c = counts;
		if (c == null) {
			return 0;
		}
		String types = (String) queryTypes.get(queryId);
		if (types == null || types.equals("")) {
			return c[DataUtil.EAF];
		}
		int size = 0;
		for (int t = 0; t < TYPE_NAMES.length; t++) {
			if (types.indexOf(TYPE_NAMES[t]) >= 0) {
				size += c[t];
			}
		}
		return size;
	}

	/** Keeps the query's types, scans the domain again and lets the other panels follow. */
	public synchronized void setQueryDomain(String types, String queryId) {
		queryTypes.put(queryId, types);
		startScan();
		for (Iterator it = panels.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			if (!e.getKey().equals(queryId)) {
				((SearchDomainPanel) e.getValue()).newDomainFromOtherPanel();
			}
		}
	}

	protected synchronized void keepQueryDomain(String types, String queryId) {
		queryTypes.put(queryId, types);
	}

	/** Scans the domain in the calling thread. */
	protected synchronized void scanNow() {
		scan(++scans);
	}

	public Color getBackgroundColor() {
		return new Color(230, 235, 245);
	}

	/**
	 * The domain's name and the counts of EAF, CHAT, Shoebox, plain text, XML and HTML files, or
	 * null when the domain folder cannot be read.
	 */
	public ArrayList getDomainInfo() {
		int[] c = counts;
		if (c == null) {
			return null;
		}
		ArrayList info = new ArrayList();
		info.add(domain.getName());
		for (int t = 0; t <= DataUtil.HTML_TEXT; t++) {
			info.add(Integer.toString(c[t]));
		}
		return info;
	}

	/** Prints a message when the domain folder is missing or holds no transcription. */
	public void checkForDomainErrors(String queryId) {
		ArrayList info = getDomainInfo();
		if (info == null) {
			System.err.println("Search domain " + domain + " cannot be read.");
			return;
		}
		for (int i = 1; i < info.size(); i++) {
			if (!info.get(i).equals("0")) {
				return;
			}
		}
		System.err.println("Search domain " + domain + " holds no transcription.");
	}
}
