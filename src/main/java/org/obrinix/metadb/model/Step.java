/*
 * Read-only entity for a process step, with its optional documentation file and the transitions
 * leaving it.
 */
package org.obrinix.metadb.model;

import java.util.Set;

/**
 * A step of a process. Its name is ProcessEngine.getStepLocalNamePart(process name, version,
 * task name).
 */
public class Step {
	private Long idStep;
	private Process process;
	private String name;
	/**
	 * The documentation content; the next two fields give its MIME type and file name, and in the
	 * sample rows all three are set or all null.
	 */
	private byte[] documentation;
	private String documentationMimeType;
	private String documentationFileName;
	/**
	 * Transitions whose source is this step; their targets are the steps that follow it.
	 */
	private Set<Transition> transitionsForIdStepSource;

	public Long getIdStep() {
		return idStep;
	}

	public String getName() {
		return name;
	}

	public byte[] getDocumentation() {
		return documentation;
	}

	public String getDocumentationMimeType() {
		return documentationMimeType;
	}

	public String getDocumentationFileName() {
		return documentationFileName;
	}

	public Set<Transition> getTransitionsForIdStepSource() {
		return transitionsForIdStepSource;
	}
}
