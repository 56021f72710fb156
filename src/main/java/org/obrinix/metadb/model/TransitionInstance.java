/*
 * Read-only entity for one transition taken in a process instance, selected by its active flag in
 * AuditDBUtils.getTransitionInstancesActiveJbpm.
 */
package org.obrinix.metadb.model;

/**
 * A transition taken in a process instance; while active, the instance is at its target step.
 */
public class TransitionInstance {
	private Long idTransitionInstance;
	private ProcessInstance processInstance;
	private Step stepByIdStepTarget;
	private boolean active;

	public Step getStepByIdStepTarget() {
		return stepByIdStepTarget;
	}
}
