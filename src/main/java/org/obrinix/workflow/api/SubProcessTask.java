/*
 * Mutable value object pairing a calling step's id and name with the id and name of the process it
 * calls; it has no equals of its own.
 */
package org.obrinix.workflow.api;

/**
 * A step of a process that calls a subprocess.
 */
public class SubProcessTask {
	private Long taskId;
	private String taskName;
	/**
	 * Id of the called process, the one the step starts.
	 */
	private Long subProcessId;
	private String subProcessName;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Long getSubProcessId() {
		return subProcessId;
	}

	public void setSubProcessId(Long subProcessId) {
		this.subProcessId = subProcessId;
	}

	public String getSubProcessName() {
		return subProcessName;
	}

	public void setSubProcessName(String subProcessName) {
		this.subProcessName = subProcessName;
	}
}
