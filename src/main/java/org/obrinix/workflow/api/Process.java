/*
 * Mutable value object that the query API returns for a process definition, compared by value.
 */
package org.obrinix.workflow.api;

import java.util.Objects;

/**
 * A process definition: the metadb process id, its name and its version.
 */
public class Process {
	private Long processId;
	private String name;
	private String version;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Equal when id, name and version all match, with null matching null; instanceof lets a
	 * subclass compare equal too.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof Process)) {
			return false;
		}
		Process that = (Process) other;
		return Objects.equals(processId, that.processId) && Objects.equals(name, that.name)
				&& Objects.equals(version, that.version);
	}

	/**
	 * Hashes the same three fields, so equal objects hash alike.
	 */
	public int hashCode() {
		return Objects.hash(processId, name, version);
	}
}
