/*
 * Unchecked, so API methods can throw it without declaring it.
 */
package org.obrinix.workflow.api;

/**
 * Unchecked error of the workflow API: an unknown id or name, or a query that failed.
 */
public class ObrinixWorkflowException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ObrinixWorkflowException(String message) {
		super(message);
	}

	public ObrinixWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, RuntimeException takes the message from the cause's toString.
	 */
	public ObrinixWorkflowException(Throwable cause) {
		super(cause);
	}
}
