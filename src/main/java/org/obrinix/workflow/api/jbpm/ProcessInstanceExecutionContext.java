/*
 * Carries the jBPM process instance id that ProcessEngine looks up in the metadb into the command
 * that then loads that jBPM instance.
 */
package org.obrinix.workflow.api.jbpm;

/**
 * What a command needs of the metadb process instance it runs for: the id of its jBPM process
 * instance.
 */
public class ProcessInstanceExecutionContext {
	private long jbpmProcessInstanceId;

	public ProcessInstanceExecutionContext(long jbpmProcessInstanceId) {
		this.jbpmProcessInstanceId = jbpmProcessInstanceId;
	}

	public long getJbpmProcessInstanceId() {
		return jbpmProcessInstanceId;
	}
}
