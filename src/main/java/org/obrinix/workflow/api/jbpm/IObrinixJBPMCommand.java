/*
 * One unit of work that ProcessEngine runs inside a metadb session and transaction that it opens,
 * commits or rolls back, and closes around the call.
 */
package org.obrinix.workflow.api.jbpm;

import org.hibernate.Session;
import org.jbpm.JbpmContext;

/**
 * A query run by ProcessEngine.doQueryWithinObrinix (the jBPM context is then null) or
 * ProcessEngine.doQueryWithinJBPMAndObrinix.
 */
public interface IObrinixJBPMCommand {
	Object execute(ProcessEngine processEngine, JbpmContext jbpmContext, Session obrinixSession,
			ProcessInstanceExecutionContext instanceExecutionContext);
}
