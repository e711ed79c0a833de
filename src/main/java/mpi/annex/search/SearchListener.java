package mpi.annex.search;

/**
 * Told by a SearchDomainPanel when the search domain has changed.
 */
public interface SearchListener {
	void domainChanged();
}
