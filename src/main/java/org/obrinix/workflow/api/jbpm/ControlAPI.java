/*
 * Reads process variables of a running process by turning a metadb process instance id into its
 * jBPM instance and asking that instance's context. It keeps only the engine it was built with and
 * does all its work through the engine's query runner.
 */
package org.obrinix.workflow.api.jbpm;

import org.hibernate.Session;
import org.jbpm.JbpmContext;
import org.obrinix.workflow.api.Variable;

/**
 * Access to the variables of the jBPM process instances.
 */
public class ControlAPI {
	private ProcessEngine processEngine = null;

	public ControlAPI(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	/**
	 * The process variable of that name of the jBPM instance that runs the metadb process
	 * instance; its value is null when the variable is not set.
	 */
	public Variable getGlobalVariable(final long processInstanceId, final String name) {
		// The last argument is evaluated first, in a metadb session of its own, so an unknown
		// process instance id fails there with ObrinixWorkflowException before any jBPM context is
		// opened.
		return (Variable) ProcessEngine.doQueryWithinJBPMAndObrinix(
				"ControlAPI.getGlobalVariable()", processEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						Object value = jbpmContext.loadProcessInstance(
								instanceExecutionContext.getJbpmProcessInstanceId())
								.getContextInstance().getVariable(name);
						return new Variable(name, value);
					}
				}, processEngine.buildProcessInstanceExecutionContext(processInstanceId));
	}
}
