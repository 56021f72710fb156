/*
 * Only the id is mapped; the members of a pool are found by querying instances with this pool id.
 */
package org.obrinix.metadb.model;

/**
 * A pool: the process instances that are linked together.
 */
public class PoolInstance {
	private Long idPool;

	public Long getIdPool() {
		return idPool;
	}
}
