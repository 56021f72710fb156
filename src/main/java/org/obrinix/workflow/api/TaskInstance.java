/*
 * A plain bean for one task instance, either mapped from a jBPM task instance by ProcessEngine or
 * built as a placeholder for a task that has none yet. Its primitive fields default to 0, so an
 * instance whose status is never set reads as not generated and 0 percent complete.
 */
package org.obrinix.workflow.api;

import java.util.Date;

/**
 * A task instance: the jBPM task instance id, its dates and actor, its status (1 not started, 4
 * started, 0 not generated yet: a task with no jBPM instance), the metadb step id (taskId) and
 * process instance id, and the completion percentage.
 */
public class TaskInstance {
	/**
	 * Stays null on a placeholder, which is how callers and tests tell it apart from a real jBPM
	 * instance.
	 */
	private Long taskInstanceId;
	private String taskName;
	private String assignedTo;
	private Date create;
	/**
	 * Null while the jBPM instance has not started; ProcessEngine derives status 1 from that and 4
	 * otherwise.
	 */
	private Date start;
	private Date end;
	private Date dueDate;
	private int status;
	private Long taskId;
	/**
	 * On a placeholder this Process carries only its id and name.
	 */
	private Process process;
	private Long processInstanceId;
	/**
	 * Left at 0 unless the mapping is given a percentage.
	 */
	private int completionPercentage;

	public Long getTaskInstanceId() {
		return taskInstanceId;
	}

	public void setTaskInstanceId(Long taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Date getCreate() {
		return create;
	}

	public void setCreate(Date create) {
		this.create = create;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public int getCompletionPercentage() {
		return completionPercentage;
	}

	public void setCompletionPercentage(int completionPercentage) {
		this.completionPercentage = completionPercentage;
	}
}
