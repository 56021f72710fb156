/*
 * Holds one name and value that are fixed at construction, since there are no setters; the value
 * may be null, as ControlAPI returns for an unset variable.
 */
package org.obrinix.workflow.api;

/**
 * A named value: a process property or a process variable.
 */
public class Variable {
	private String name;
	private Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
