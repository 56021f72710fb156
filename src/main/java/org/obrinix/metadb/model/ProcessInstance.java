/*
 * Read-only Hibernate entity for a metadb process instance row, linking it to its process, its
 * parent and children, its pool and its jBPM instance.
 */
package org.obrinix.metadb.model;

import java.util.Date;
import java.util.Set;

/**
 * A process instance of the metadb; idJbpmProcessInstance is the id of the jBPM process instance
 * that runs it.
 */
public class ProcessInstance {
	private Long idProcessInstance;
	private Process process;
	private Date startdate;
	private Date enddate;
	/**
	 * Stored as text, such as RUNNING in the sample rows.
	 */
	private String state;
	private Long idJbpmProcessInstance;
	/**
	 * Null for a top-level instance; childProcessInstances holds the reverse link.
	 */
	private ProcessInstance parent;
	private Set<ProcessInstance> childProcessInstances;
	/**
	 * Instances sharing a pool are found with AuditDBUtils.getProcessInstancesByIdPool.
	 */
	private PoolInstance poolInstance;

	public Long getIdProcessInstance() {
		return idProcessInstance;
	}

	public Process getProcess() {
		return process;
	}

	public Date getStartdate() {
		return startdate;
	}

	public Date getEnddate() {
		return enddate;
	}

	public String getState() {
		return state;
	}

	public Long getIdJbpmProcessInstance() {
		return idJbpmProcessInstance;
	}

	public Set<ProcessInstance> getChildProcessInstances() {
		return childProcessInstances;
	}

	public PoolInstance getPoolInstance() {
		return poolInstance;
	}
}
