/*
 * Read-only entity for a code and value, attached through its step or its process link.
 */
package org.obrinix.metadb.model;

/**
 * A property (code and value) of a step or of a process.
 */
public class Property {
	private Long idProperty;
	private String code;
	private String value;
	private Step step;
	private Process process;

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
}
