/*
 * Read-only Hibernate entity for a metadb process row, with its diagrams and the subprocess calls
 * it makes.
 */
package org.obrinix.metadb.model;

import java.util.Set;

/**
 * A process definition of the metadb: one row per version. processVersion is the version number of
 * its jBPM definition, as text; idTechnology is the engine that runs it (jBPM is 6).
 */
public class Process {
	private Long idProcess;
	private String name;
	private String processVersion;
	/**
	 * Matched by AuditDBUtils.getAllProcessInstancesByTechnology.
	 */
	private Long idTechnology;
	private Set<ProcessDiagram> processDiagrams;
	/**
	 * The SubProcess rows whose calling process is this one.
	 */
	private Set<SubProcess> subProcessesForIdProcess;

	public Long getIdProcess() {
		return idProcess;
	}

	public String getName() {
		return name;
	}

	public String getProcessVersion() {
		return processVersion;
	}

	public Set<ProcessDiagram> getProcessDiagrams() {
		return processDiagrams;
	}

	public Set<SubProcess> getSubProcessesForIdProcess() {
		return subProcessesForIdProcess;
	}
}
