/*
 * Mutable value object for a process instance, with plain getters and setters and no equals of its
 * own, so two objects with the same fields still differ.
 */
package org.obrinix.workflow.api;

import java.util.Date;

/**
 * A process instance of the metadb.
 */
public class ProcessInstance {
	/**
	 * A metadb instance id, the kind IQueryAPI takes.
	 */
	private Long processInstanceId;
	private String name;
	private Date start;
	private Date end;
	private String state;
	/**
	 * The api Process of the instance's definition.
	 */
	private Process process;

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}
