/*
 * Declares lookups of processes, tasks, task instances, process instances, subprocesses, statuses,
 * diagrams and documentation, mostly as overloads that take a metadb id, a name or an api object.
 * Results are the api value types, usually as arrays, while a few overloads take metadb model
 * types or a caller's Hibernate session. Sample obtains its implementation from jbpm.QueryAPI.
 */
package org.obrinix.workflow.api;

import java.util.Date;

import javax.activation.DataHandler;

import org.hibernate.Session;

/**
 * Read-only queries over the workflow engine and the obrinix metadb. Process and process instance
 * ids are metadb ids.
 */
public interface IQueryAPI {
	Task[] getHumanTask(long processId);

	Task[] getHumanTask(String processName);

	Task[] getHumanTask(Process process);

	Task getHumanTask(long processId, String taskName);

	/**
	 * The caller supplies the Hibernate session, so this can run inside a session the caller
	 * already holds.
	 */
	Task getTask(Session aSession, Process aProcess, String taskName);

	TaskInstance[] getHumanTaskInstances();

	TaskInstance[] getHumanTaskInstances(long processInstanceId);

	TaskInstance[] getHumanTaskInstances(long processInstanceId, String actorID);

	TaskInstance[] getHumanTaskInstances(long processInstanceId, String attributeName,
			String attributeValue);

	TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorID);

	TaskInstance[] getHumanTaskInstancesForActor(String actorID);

	TaskInstance[] getHumanTaskInstancesAssignedToActor(String actorId);

	TaskInstance[] getGeneratedHumanTaskInstances();

	TaskInstance[] getGeneratedHumanTaskInstances(long processInstanceId);

	/**
	 * Filters on process and task names, creation and due date ranges, a state code and an
	 * instance id, all in one call.
	 */
	TaskInstance[] getGeneratedHumanTaskInstances(String processName, String taskName,
			Date createFrom, Date createTo, Date dueDateFrom, Date dueDateTo, int state,
			long processInstanceId);

	Process getProcess(long processId);

	Process getProcess(String processName);

	/**
	 * Overload that runs on a session the caller owns.
	 */
	Process getProcess(Session aSession, long processId);

	Process[] getProcesses();

	Process[] getProcesses(boolean onlyStandalone);

	Process[] getProcessesByFilter(String attributeName, String attributeValue,
			boolean onlyStandalone);

	Process[] getLatestDefinitionProcesses();

	Process[] getLatestDefinitionProcesses(boolean onlyStandalone);

	Process[] getLatestDefinitionProcessesByFilter(String attributeName, String attributeValue,
			boolean onlyStandalone);

	Variable[] getProcessProperties(long processId);

	Variable[] getProcessProperties(String processName);

	String getProcessGraph(long processId);

	String getProcessInstanceGraph(long processInstanceId);

	ProcessInstance getProcessInstanceById(long processInstanceId);

	ProcessInstance[] getProcessInstances();

	ProcessInstance[] getProcessInstances(long processId);

	ProcessInstance[] getProcessInstances(String processName);

	ProcessInstance[] getSubProcessInstances(long parentProcessInstanceId);

	ProcessInstance[] getLinkedProcessInstances(long processInstanceId);

	Process[] getSubProcesses(long processId);

	Process[] getSubProcesses(String processName);

	/**
	 * Takes the metadb model process, not the api Process that the other overloads use.
	 */
	Process[] getSubProcesses(org.obrinix.metadb.model.Process obrinixMetaDBProcess);

	SubProcessTask[] getSubprocessTasks(long processId);

	SubProcessTask[] getSubprocessTasks(String processName);

	SubProcessTask[] getSubprocessTasks(Process process);

	/**
	 * Differs from getSubprocessTasks by the capital P and by taking the metadb model process.
	 */
	SubProcessTask[] getSubProcessTasks(org.obrinix.metadb.model.Process obrinixMetaDBProcess);

	String[] getHumanTaskOutgoingValues(String processName, String taskName);

	String[] getHumanTaskOutgoingValues(long processId, String taskName);

	String getProcessInstanceStatus(long processInstanceId);

	String getTaskInstanceStatus(long processInstanceId, String taskName);

	String getTaskInstanceStatus(long processInstanceId, long taskInstanceId);

	String[] getNextTasksNames(long processInstanceId);

	/**
	 * Returns a javax.activation DataHandler, which carries content together with its MIME type.
	 */
	DataHandler getTaskDocumentation(String processName, String taskName);
}
