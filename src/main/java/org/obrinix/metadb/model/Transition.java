/*
 * Read-only entity for a directed link from a source step to a target step; only the target is
 * exposed.
 */
package org.obrinix.metadb.model;

/**
 * A transition between two steps of a process.
 */
public class Transition {
	private Long idTransition;
	private Step stepByIdStepSource;
	private Step stepByIdStepTarget;

	public Step getStepByIdStepTarget() {
		return stepByIdStepTarget;
	}
}
