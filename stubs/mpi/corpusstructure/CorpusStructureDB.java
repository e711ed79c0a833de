/*
 * Working replacement for the maker's corpus-structure database client (outside code): the corpus
 * is the folder that the database URL names, and a node id is a file's path relative to it.
 */
package mpi.corpusstructure;

import java.io.File;

public class CorpusStructureDB {
	private final File root;

	public CorpusStructureDB(String url, String user, String password) {
		root = new File(url);
	}

	/** The file path of a node, or null for a null id. */
	public String getFilePath(String nodeId) {
		return nodeId == null ? null : new File(root, nodeId).getPath();
	}

	/** The node id of the file name in the folder of node nodeId, or null when there is none. */
	public String resolveNameInAnnotationContext(String nodeId, String name, Object context) {
		String parent = new File(nodeId).getParent();
		String id = parent == null ? name : parent + "/" + name;
		return new File(getFilePath(id)).isFile() ? id : null;
	}
}
