package mpi.annex.util;

import java.io.File;

import mpi.annex.data.DataUtil;
import mpi.corpusstructure.CorpusStructureDB;

/**
 * The web application's settings, each read from the system property of the same name, and the
 * corpus look-ups.
 */
public class AnnexUtil {
	public static String corpusDbURL = System.getProperty("corpusDbURL", "corpus");
	public static String corpusDbUser = System.getProperty("corpusDbUser", "annex");
	public static String corpusDbPassword = System.getProperty("corpusDbPassword", "");
	public static String anonymizerHost = System.getProperty("anonymizerHost", "localhost");
	public static String anonymizerPort = System.getProperty("anonymizerPort", "8000");
	public static String streamingURL = System.getProperty("streamingURL", "http://localhost:8080/stream/");

	public static CorpusStructureDB getCorpusStructureDB() {
		return new CorpusStructureDB(corpusDbURL, corpusDbUser, corpusDbPassword);
	}

	/** The file path of a corpus node, null for a null id. */
	public static String getFilePathFor(String nodeId) {
		return getCorpusStructureDB().getFilePath(nodeId);
	}

	public static int getTypeFor(String nodeId) {
		return DataUtil.getAnnotationType(new File(getFilePathFor(nodeId)));
	}
}
