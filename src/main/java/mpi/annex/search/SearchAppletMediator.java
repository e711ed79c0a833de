package mpi.annex.search;

import java.io.File;

/**
 * The applet mode: the domain is scanned at once, and a change of the query's types keeps them
 * without scanning again or telling other panels.
 */
public class SearchAppletMediator extends SearchMediator {
	public SearchAppletMediator(File domain) {
		super(domain);
		scanNow();
	}

	public void setQueryDomain(String types, String queryId) {
		keepQueryDomain(types, queryId);
	}
}
