/*
 * Read-only entity linking a calling process and its step to the process that the step calls.
 */
package org.obrinix.metadb.model;

/**
 * A step of a process (processByIdProcess) that calls another process.
 */
public class SubProcess {
	private Long idSubProcess;
	private Process processByIdProcess;
	/**
	 * The calling step, such as Order/1/Ship in the sample.
	 */
	private Step stepByIdStep;
	private Process processByIdSubprocess;

	public Step getStepByIdStep() {
		return stepByIdStep;
	}

	public Process getProcessByIdSubprocess() {
		return processByIdSubprocess;
	}
}
