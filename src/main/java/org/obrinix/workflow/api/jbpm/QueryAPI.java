/*
 * Answers read-only workflow queries by combining jBPM engine state with process metadata kept in
 * the obrinix metadb. Each public query wraps its work in an IObrinixJBPMCommand. The command goes
 * to ProcessEngine.doQueryWithinObrinix when only the metadb session is needed, or to
 * doQueryWithinJBPMAndObrinix when the jBPM context is needed too. Some commands also get a
 * ProcessInstanceExecutionContext built from an obrinix process instance id. Metadb rows become
 * API objects through getProcessBO, getProcessInstanceBO and getTask, and jBPM task instances are
 * converted by the shared ProcessEngine. A task is tied to its metadb step by a local name built
 * from process name, version and task name.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Comment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obrinix.graph.parser.SvgParser;
import org.obrinix.metadata.SchemaDefinition;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.ProcessDiagram;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.SubProcess;
import org.obrinix.metadb.model.Transition;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.workflow.api.IProcessEngine;
import org.obrinix.workflow.api.IQueryAPI;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.SubProcessTask;
import org.obrinix.workflow.api.Task;
import org.obrinix.workflow.api.TaskInstance;
import org.obrinix.workflow.api.Variable;

/**
 * Read-only queries over the jBPM engine and the obrinix metadb. Each query runs as a command
 * through doQueryWithinObrinix, which uses the metadb session, or through
 * doQueryWithinJBPMAndObrinix, which uses both the jBPM context and the metadb session.
 */
public class QueryAPI implements IQueryAPI {
	private static Logger log = LoggerFactory.getLogger(QueryAPI.class );
	private JbpmConfiguration jbpmConfiguration = null;

	/**
	 * Prefix handed to getStepPropertyWithNameLike when reading a decision step. The value of each
	 * returned property is one outgoing choice in getStepOutgoingValues.
	 */
	private static final String OUTGOING_CONDITION_VALUE_PREFIX = "OutGoingValue";

	/**
	 * Step property names read by getTask to fill a task's form settings. The others are read only
	 * when the step has a FormId property.
	 */
	public static final String PROPERTY_FORM_ID = "FormId";
	public static final String PROPERTY_FORM_TYPE = "FormType";
	public static final String PROPERTY_FORM_TITLE = "FormTitle";
	public static final String PROPERTY_FORM_APPLICATION = "FormApplication";
	public static final String PROPERTY_FORM_FORM = "FormForm";
	private static final String PROPERTY_FORM_TASK = "FormTask";

	private ProcessEngine jbpmEngine = null;

	public QueryAPI(final JbpmConfiguration jbpmConfiguration,
			final IProcessEngine processEngine) {
		this.jbpmConfiguration = jbpmConfiguration;
		// The cast requires the passed engine to be this package's ProcessEngine; any other
		// IProcessEngine implementation fails here with a ClassCastException. The engine is the
		// target of every query wrapper and supplies super-user checks, the profile service and
		// task-instance conversion.
		this.jbpmEngine = (ProcessEngine) processEngine;
	}

	/*
	 * Process Queries section
	 */
	/**
	 * Gets the single human tasks (each task is only one time) in a process
	 * provided by id
	 * 
	 * @param processId
	 *            the id of a obrinix metadb process
	 * @return the array of tasks
	 */
	public org.obrinix.workflow.api.Task[] getHumanTask(long processId) {
		// getProcess already throws ObrinixWorkflowException inside its query for an unknown id,
		// so this null branch only handles a null result coming back from the wrapper.
		org.obrinix.workflow.api.Process aProcess = getProcess(processId);
		if (aProcess == null) {
			throw new ObrinixWorkflowException(
					" Process with ID [" + processId + "] Not Found");
		} else {
			return getHumanTask(aProcess);
		}
	}

	/**
	 * Gets the latest version of the human tasks in a process provided by name
	 * 
	 * @param processName
	 *            the jbpm process name
	 * @return the array of tasks
	 */
	public org.obrinix.workflow.api.Task[] getHumanTask(String processName) {
		// Resolves the newest metadb definition with this name, then the Process overload picks
		// the jBPM definition from the version carried on that Process.
		org.obrinix.workflow.api.Process aProcess = getProcess(processName);
		if (aProcess == null) {
			throw new ObrinixWorkflowException(
					" Process with Name [" + processName + "] Not Found");
		} else {
			return getHumanTask(aProcess);
		}
	}

	/**
	 * Get the human tasks of a specific process
	 * 
	 * @param process
	 *            the process to analyze (having definition and version
	 *            specified)
	 * @return an array of tasks
	 */
	public org.obrinix.workflow.api.Task[] getHumanTask(
			final org.obrinix.workflow.api.Process process) {
		// Needs both the jBPM context and the metadb session because the task list comes from the
		// jBPM process definition, while each task's id comes from the matching metadb step. The
		// execution context is null because no process instance is involved.
		org.obrinix.workflow.api.Task[] toReturn = (org.obrinix.workflow.api.Task[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
				"QueryAPI.getHumanTask()", jbpmEngine,
				new IObrinixJBPMCommand() {

					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						ProcessDefinition def = null;
						int jbpmVersion = 0;
						try {
							// A missing or non-integer version, such as null or "v2", is caught
							// and leaves jbpmVersion at 0. A version of 0 selects the newest jBPM
							// definition, while "3" selects exactly version 3.
							jbpmVersion = Integer.parseInt(process.getVersion());
						} catch (Exception ex) {
							jbpmVersion = 0;
						}
						if (jbpmVersion == 0) {
							def = jbpmContext.getGraphSession()
									.findLatestProcessDefinition(
											process.getName());
						} else {
							def = jbpmContext.getGraphSession()
									.findProcessDefinition(process.getName(),
											jbpmVersion);
						}

						// no jbpm definition means that the process is
						// not a obrinix process
						if (def == null) {
							log.warn("Process ["
											+ process.getName()
											+ "] Version["
											+ process.getVersion()
											+ "] is not a Obrinix Workflow "
											+ "process");
							// A process that jBPM does not know yields an empty array with a
							// warning rather than an exception.
							return new Task[0];
						}
						
						// The metadb process is looked up with the original version string, not
						// the parsed number, so the string must match the stored version text.
						org.obrinix.metadb.model.Process obrinixProcess = AuditDBUtils
								.getProcessByNameAndVersion(
										obrinixSession, process.getName(),
										process.getVersion());

						// retrieve the task
						Map<String, org.jbpm.taskmgmt.def.Task> jbpmTasks = 
								def.getTaskMgmtDefinition().getTasks();
						// The array is sized to the jBPM task map, and every slot is filled
						// because each key is visited exactly once.
						org.obrinix.workflow.api.Task[] tasks = new org.obrinix.workflow.api.Task[jbpmTasks.size()];
						int i = 0;
						for (String jbpmTaskKey : jbpmTasks.keySet()) {
							
							org.jbpm.taskmgmt.def.Task jbpmTask = jbpmTasks.get(jbpmTaskKey);
							
							tasks[i] = new org.obrinix.workflow.api.Task();
							//get the task from metaDb
							
							Step step = AuditDBUtils.getNamedStepForProcess(
									obrinixSession, obrinixProcess.getIdProcess(), 
									ProcessEngine.getStepLocalNamePart(process.getName(),
											process.getVersion(), jbpmTask.getName()));

							tasks[i].setTaskId(step.getIdStep());
							tasks[i].setInternalId(jbpmTask.getId());
							tasks[i].setTaskName(jbpmTask.getName());
							String pooledActorsExpression = jbpmTask.getPooledActorsExpression();
							// Pooled actors are split on commas without trimming, so "admin,clerk"
							// gives two roles while "admin, clerk" keeps a leading space on the
							// second. A task with no expression gets no roles set here.
							if(pooledActorsExpression!=null){
								String[] roles = pooledActorsExpression.split(",");
								tasks[i].setEnabledRoles(Arrays.asList(roles));
							}
							
							tasks[i].setProcessName(obrinixProcess.getName());
							tasks[i].setProcessId(obrinixProcess.getIdProcess());
							i++;
						}
						return tasks;
					}
				},
				null);
		return toReturn;
	}

	/*
	 * Task instances queries
	 */
	public TaskInstance[] getHumanTaskInstances(final long processInstanceId) {
		// A null actor selects the branch that merges generated task instances with placeholders
		// for tasks not yet generated; see the two-argument overload.
		return getHumanTaskInstances(processInstanceId, null);
	}

	public TaskInstance[] getHumanTaskInstancesForActorAndProcess(
			final long processInstanceId, final String actorID) {
		return getHumanTaskInstances(processInstanceId, actorID);
	}
	
	/**
	 * Super users see every open generated task instance across all processes. Other actors see
	 * the open task instances pooled for any of their roles.
	 */
	public TaskInstance[] getHumanTaskInstancesForActor(final String actorID){
		if (jbpmEngine.isSuperUser(actorID)) {
			return getGeneratedHumanTaskInstances();
		} else {
			TaskInstance[] toReturn = (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
					"QueryAPI.getHumanTaskInstancesForActor()",	jbpmEngine,
					new IObrinixJBPMCommand() {

						public Object execute(final ProcessEngine processEngine,
								final JbpmContext jbpmContext,
								final Session obrinixSession,
								final ProcessInstanceExecutionContext instanceExecutionContext) {

							List<String> rolesForActor = jbpmEngine
									.getProfileService().getUserRoles(actorID);
							List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
							// An actor with no roles gets an empty array, since
							// findPooledTaskInstances is never called.
							if (!rolesForActor.isEmpty()) {
								Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = jbpmContext
										.getTaskMgmtSession()
										.findPooledTaskInstances(rolesForActor);
								
								
								for (org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances) {
									//get obrinix process instance from jbpm instance
									ProcessInstance obrinixPi = ProcessEngine
											.getObrinixProcessInstanceFromJBPMProcessInstance(
													jbpmTaskInstance.getProcessInstance(), obrinixSession);
									String processName = jbpmTaskInstance.getProcessInstance().getProcessDefinition().getName();
									org.obrinix.workflow.api.Process process = getProcess(processName);
									org.obrinix.workflow.api.TaskInstance ti = jbpmEngine.getObrinixTaskInstanceFromJBPMProcessInstance(
											obrinixSession, jbpmTaskInstance, process,
											obrinixPi.getIdProcessInstance(), getTaskCompletionPercentage(jbpmTaskInstance));
									taskInstances.add(ti);
								}
							}

							org.obrinix.workflow.api.TaskInstance[] returnedTaskInstances = new org.obrinix.workflow.api.TaskInstance[taskInstances
									.size()];
							return taskInstances.toArray(returnedTaskInstances);
						}
					}, null);
			return toReturn;
		}
	}
	
	//checks if the task is assigned to the user
	private boolean checkIsAssigned(TaskInstance t, String actorID){
		boolean result=false;
		if(t.getStatus()==4 && t.getAssignedTo().equals(actorID))
			result=true;
		return result;
	}

	public TaskInstance[] getHumanTaskInstances(final long processInstanceId, final String actorID) {
		// The execution context is built before the query so the command can load the jBPM process
		// instance that matches this obrinix process instance id.
		ProcessInstanceExecutionContext iec = jbpmEngine
				.buildProcessInstanceExecutionContext(processInstanceId);

		TaskInstance[] toReturn = (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
				"QueryAPI.getHumanTaskInstances()",	jbpmEngine,
				new IObrinixJBPMCommand() {

					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						// Loads by the jBPM id resolved into the execution context, not by the
						// obrinix id the caller passed.
						org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = 
								jbpmContext.loadProcessInstance(instanceExecutionContext.getJbpmProcessInstanceId());
						
						String processName = jbpmProcessInstance.getProcessDefinition().getName();
						org.obrinix.workflow.api.Process processDef = getProcess(processName);
						
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						// Task names already added. The null-actor branch checks it so that each
						// task name gets at most one entry.
						List<String> addedTask = new ArrayList<String>();
						// There are three cases. A super user gets all task instances of this
						// process instance, narrowed to those assignable to the actor when an
						// actor is given. A non-super actor with roles gets the assignable ones. A
						// null actor gets open generated instances plus placeholders for tasks not
						// yet generated.
						if (jbpmEngine.isSuperUser(actorID)) {
							Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
							for (org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances) {
								
								if(actorID!=null && !jbpmEngine.isTaskAssignableToUser(jbpmTaskInstance, actorID))
									continue;
								
								org.obrinix.workflow.api.TaskInstance ti = jbpmEngine.getObrinixTaskInstanceFromJBPMProcessInstance(
										obrinixSession, jbpmTaskInstance, processDef,
										processInstanceId,getTaskCompletionPercentage(jbpmTaskInstance));
								
								taskInstances.add(ti);
							}
						}
						
						//managing the case when actor is not a super user
						else{
							if(actorID!=null){
								List<String> rolesForActor = jbpmEngine.getProfileService().getUserRoles(actorID);
								
								// A non-super actor without roles gets an empty array.
								if (!rolesForActor.isEmpty()) {
									Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
									for (org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances) {
										
										if(actorID!=null && !jbpmEngine.isTaskAssignableToUser(jbpmTaskInstance, actorID))
											continue;
										
										org.obrinix.workflow.api.TaskInstance ti = jbpmEngine.getObrinixTaskInstanceFromJBPMProcessInstance(
												obrinixSession, jbpmTaskInstance, processDef,
												processInstanceId,getTaskCompletionPercentage(jbpmTaskInstance));
										
										taskInstances.add(ti);
										addedTask.add(ti.getTaskName());
									}
								}
								
							}
							// case when actor is not specified
							else{
								// Generated instances come from the open-task query limited to
								// this process instance. For a repeated task name, the first
								// instance is kept.
								TaskInstance[] generatedTaskInstances = getGeneratedHumanTaskInstances(processInstanceId);
								if (generatedTaskInstances != null) {
									for (int i = 0; i < generatedTaskInstances.length; i++) {
										if (!addedTask.contains(generatedTaskInstances[i]
												.getTaskName())) {
											taskInstances
													.add(generatedTaskInstances[i]);
											addedTask.add(generatedTaskInstances[i]
													.getTaskName());
										}
									}
								}
								// Tasks from the process definition fill in names not yet seen,
								// each as a not-generated task instance for this process instance.
								// Example: generated instances for A and B plus definition tasks
								// A, B and C give A, B and a placeholder for C.
								Task[] staticTasksForProcess = getHumanTask(processName);
								if (staticTasksForProcess != null) {
									for (int i = 0; i < staticTasksForProcess.length; i++) {
										if (!addedTask
												.contains(staticTasksForProcess[i]
														.getTaskName())) {
											TaskInstance ti = jbpmEngine
													.getNotGeneratedObrinixTaskInstanceFromJBPMProcessInstance(
															staticTasksForProcess[i],
															processInstanceId);
											taskInstances.add(ti);
											addedTask
													.add(staticTasksForProcess[i]
															.getTaskName());
										}
									}
								}
							}
							
						}
						org.obrinix.workflow.api.TaskInstance[] returnedTaskInstances = new org.obrinix.workflow.api.TaskInstance[taskInstances
								.size()];
						return taskInstances.toArray(returnedTaskInstances);
					}
				}, iec);
		return toReturn;
	}

	/**
	 * Scans the jBPM comments in order for a message starting with COMPLETION_PERCENTAGE that
	 * splits on '#' into exactly two parts. For example, "COMPLETION_PERCENTAGE#40" returns 40. A
	 * message with no '#' or with more than one is skipped. A non-numeric second part throws
	 * NumberFormatException, and no match returns 0.
	 */
	private int getTaskCompletionPercentage(org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance) {
		List<Comment> comments=jbpmTaskInstance.getComments();
		Iterator<Comment> it=comments.iterator();
			while (it.hasNext()) {
				Comment comment=it.next();
				if(comment.getMessage().startsWith("COMPLETION_PERCENTAGE")){
					String[] parts=comment.getMessage().split("#");
					if(parts.length==2){
						return Integer.valueOf(parts[1]);
					}
				}
			}
		return 0;
	}

	/**
	 * Gets the task instances that have a specific attribute value
	 */
	public TaskInstance[] getHumanTaskInstances(final long processInstanceId,
			final String attributeName, final String attributeValue) {
		// All task instances of the process instance are loaded first, with a null actor and in
		// their own query. The attribute filter then runs as a separate query.
		TaskInstance[] ti = getHumanTaskInstances(processInstanceId);
		final String processName = getProcessInstanceById(processInstanceId).getProcess().getName();
		TaskInstance[] toReturn = (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
				"QueryAPI.getHumanTaskInstances()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						// Steps are resolved against the newest definition with the instance's
						// process name, and that definition's version is used to build each step
						// name.
						org.obrinix.metadb.model.Process obrinixProcess = ProcessEngine.getLastDefinitionForProcess(
								obrinixSession, processName);

						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						for (int i = 0; i < ti.length; i++) {
							Step step = AuditDBUtils.getNamedStepForProcess(
									obrinixSession, 
									obrinixProcess.getIdProcess(), 
									ProcessEngine.getStepLocalNamePart(processName,
											obrinixProcess.getProcessVersion(), ti[i].getTaskName()));

							// Task attributes are step properties in pairs whose codes share a
							// prefix and end in .name and .value. For example,
							// TaskAttributes.1.name = priority and TaskAttributes.1.value = high
							// match attributeName priority and attributeValue high.
							List<Property> props = AuditDBUtils
									.getStepPropertyWithNameLike(obrinixSession,
											step, "TaskAttributes");
							for (Property aProperty : props) {
								String code = aProperty.getCode();
								String name = null;
								String value = null;
								if (code.endsWith(".name")) {
									name = aProperty.getValue();
									for (Property aValueProperty : props) {
										String codeVal = aValueProperty.getCode();
										// The .value code is the .name code with its last segment
										// replaced. A .name without a matching .value leaves value
										// null, so that pair never matches.
										if (codeVal.equals(code.substring(0,code.lastIndexOf(".")) + ".value")) {
											value = aValueProperty.getValue();
										}
									}
									if (name != null && value != null
											&& name.equals(attributeName)
											&& value.equals(attributeValue)) {
										taskInstances.add(ti[i]);
									}
								}
							}
						}
						TaskInstance[] toReturn = new TaskInstance[taskInstances.size()];
						return taskInstances.toArray(toReturn);
					}
				}, null);
		return toReturn;
	}

	/**
	 * Runs in the metadb session only and delegates to the Session overload, which throws
	 * ObrinixWorkflowException for an unknown id.
	 */
	public org.obrinix.workflow.api.Process getProcess(final long processId) {
		org.obrinix.workflow.api.Process toReturn = (org.obrinix.workflow.api.Process) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcess()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								return getProcess(aSession, processId);
							}
						}, null);
		return toReturn;
	}

	/**
	 * Takes an already open session so it can be called from inside another metadb command, as
	 * getHumanTask(long, String) does, without opening a new query.
	 */
	public org.obrinix.workflow.api.Process getProcess(
			final Session aSession, final long processId) {
		org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
				AuditDBUtils.getProcessById(aSession, processId);
		if (obrinixMetaDBProcess == null) {
			throw new ObrinixWorkflowException(" Process with ID [" + processId
							+ "] Not Found");
		}

		return getProcessBO(obrinixMetaDBProcess);
	}

	/**
	 * Gets the last version of a process specified by name
	 * 
	 * @param processName
	 *            the process name
	 * @return the obrinix process
	 */
	public org.obrinix.workflow.api.Process getProcess(final String processName) {
		// Always resolves the newest definition with this name; the id-based overload reaches a
		// specific version.
		org.obrinix.workflow.api.Process toReturn = (org.obrinix.workflow.api.Process) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcess()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine
										.getLastDefinitionForProcess(
												aSession, processName);
								if (obrinixMetaDBProcess == null) {
									throw new ObrinixWorkflowException(
											" Process with Name [" + processName
													+ "] Not Found");
								}
								return getProcessBO(obrinixMetaDBProcess);
							}
						}, null);
		return toReturn;
	}

	public String getProcessGraph(final long processId) {
		String toReturn = (String) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getProcessGraph()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						
						org.obrinix.metadb.model.Process process = 
								AuditDBUtils.getProcessById(aSession, processId);
						
						// Only the first diagram returned by the process's diagram set is
						// rendered.
						ProcessDiagram processDiagram = process
								.getProcessDiagrams().iterator().next();
						String svgString = processDiagram
								.getSvgDiag();
						try {
							// SvgParser gets a ProcessInfo bound to this same metadb session. Any
							// parser failure is rethrown wrapped in ObrinixWorkflowException.
							SvgParser parser = new SvgParser(processId,svgString,new ProcessInfo(aSession));
							return parser.createProcessSvgString();
						} catch (Exception ex) {
							throw new ObrinixWorkflowException(ex);
						}
					}
				}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.ProcessInstance getProcessInstanceById(
			final long processInstanceId) {
		org.obrinix.workflow.api.ProcessInstance toReturn = (org.obrinix.workflow.api.ProcessInstance) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcessInstanceById()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {

								// Throws ObrinixWorkflowException when no instance has this id.
								// Otherwise the instance, including its nested process, is
								// converted while the session is open.
								org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = 
										AuditDBUtils.getProcessInstanceById(
												aSession, processInstanceId);

								if (obrinixProcessInstance == null) {
									throw new ObrinixWorkflowException(
											" ProcessInstance with ID ["
													+ processInstanceId
													+ "] Not Found");
								}
								return getProcessInstanceBO(obrinixProcessInstance);

							}
						}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.ProcessInstance getProcessInstanceBO(
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance) {
		org.obrinix.workflow.api.ProcessInstance processInstance = 
				new org.obrinix.workflow.api.ProcessInstance();
		// The instance's name is taken from its process, and the nested Process is built through
		// getProcessBO.
		processInstance.setName(obrinixProcessInstance.getProcess().getName());
		processInstance.setProcessInstanceId(obrinixProcessInstance.getIdProcessInstance());
		processInstance.setStart(obrinixProcessInstance.getStartdate());
		processInstance.setEnd(obrinixProcessInstance.getEnddate());
		processInstance.setState(obrinixProcessInstance.getState());
		processInstance
				.setProcess(getProcessBO(obrinixProcessInstance.getProcess()));
		return processInstance;
	}
		
	public org.obrinix.workflow.api.Process getProcessBO(
			org.obrinix.metadb.model.Process obrinixProcess){
		org.obrinix.workflow.api.Process process= new org.obrinix.workflow.api.Process();
		setProcessBO(obrinixProcess, process);
		return process;
	}
	
	public void setProcessBO(
			org.obrinix.metadb.model.Process obrinixProcess, org.obrinix.workflow.api.Process process) {
		// Only id, name and version are copied. Being public, this method can also fill an
		// existing Process in place, as getProcessBO does with a new one.
		process.setProcessId(obrinixProcess.getIdProcess());
		process.setName(obrinixProcess.getName());
		process.setVersion(obrinixProcess.getProcessVersion());
	}

	public String getProcessInstanceGraph(final long processInstanceId) {
		String toReturn = (String) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getProcessInstanceGraph()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						
						ProcessInstance processInstance = 
								AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
						
						org.obrinix.metadb.model.Process process = processInstance.getProcess();

						ProcessDiagram processDiagram = process
								.getProcessDiagrams().iterator().next();
						String svgString = processDiagram
								.getSvgDiag();
						try {
							// Same rendering as getProcessGraph, except that SvgParser also gets
							// the process instance id and produces the instance view.
							SvgParser parser = new SvgParser(process.getIdProcess(), 
									processInstanceId, svgString, new ProcessInfo(aSession));
							return parser
									.createProcessInstanceSvgString();
						} catch (Exception ex) {
							throw new ObrinixWorkflowException(ex);
						}
					}
				}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.Process[] getProcesses() {
		org.obrinix.workflow.api.Process[] toReturnProcesses = (org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcesses()", jbpmEngine,
						new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								// Every metadb process is returned, each converted with
								// getProcessBO and kept in the order getAllProcesses gives.
								List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = 
										AuditDBUtils.getAllProcesses(aSession);
								org.obrinix.workflow.api.Process[] toReturnProcesses = new org.obrinix.workflow.api.Process[obrinixMetaDBProcesses
										.size()];
								int i = 0;
								for (org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses) {
									toReturnProcesses[i] = getProcessBO(obrinixProcess);
									i++;
								}
								return toReturnProcesses;
							}
						}, null);
		return toReturnProcesses;
	}
	
	public org.obrinix.workflow.api.Process[] getProcesses(final boolean onlyStandalone) {
		// For true, delegates to the property filter IsStandalone = true. Its own onlyStandalone
		// flag is false because the filter already asks for that property.
		if (!onlyStandalone) {
			return getProcesses();
		} else {
			return getProcessesByFilter("IsStandalone", "true", false);
		}
	}


	public org.obrinix.workflow.api.Process[] getProcessesByFilter(
			final String attributeName, final String attributeValue, final boolean onlyStandalone) {
		org.obrinix.workflow.api.Process[] toReturnProcesses = (org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcessesByFilter())",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								// Candidates come from getProcessesFilteredByPropertyName with the
								// given name and value. When onlyStandalone is set, a process is
								// kept only if its IsStandalone property exists and equals true,
								// ignoring case.
								List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = 
										AuditDBUtils.getProcessesFilteredByPropertyName(
												aSession, attributeName, attributeValue);
								List<org.obrinix.workflow.api.Process> toReturnProcesses =
										new ArrayList<org.obrinix.workflow.api.Process>();
								for (org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses) {
									if (onlyStandalone) {
										Property standaloneProperty = 
												AuditDBUtils.getProcessProperty(
														aSession, obrinixProcess, 
														"IsStandalone");
										if (standaloneProperty != null && 
												standaloneProperty.getValue().equalsIgnoreCase("true")) {
											toReturnProcesses.add(getProcessBO(obrinixProcess));
										}
									} else {
										toReturnProcesses.add(getProcessBO(obrinixProcess));
									}
								}
								org.obrinix.workflow.api.Process[] toReturnProcessesArray = 
										new org.obrinix.workflow.api.Process[toReturnProcesses.size()];
								return toReturnProcesses.toArray(toReturnProcessesArray);
							}
						}, null);
		return toReturnProcesses;
	}

	/**
	 * Gets all the most recent process per process
	 */
	public org.obrinix.workflow.api.Process[] getLatestDefinitionProcesses() {
		org.obrinix.workflow.api.Process[] toReturnProcesses = (org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix(
						"QueryAPI.getLatestDefinitionProcesses()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								// Each process returned by getAllLatestDefinitionProcesses is
								// converted in the order the query gives.
								List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = 
										AuditDBUtils.getAllLatestDefinitionProcesses(aSession);
								org.obrinix.workflow.api.Process[] toReturnProcesses = 
										new org.obrinix.workflow.api.Process[obrinixMetaDBProcesses.size()];
								int i = 0;
								for (org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses) {
									toReturnProcesses[i] = getProcessBO(obrinixProcess);
									i++;
								}
								return toReturnProcesses;
							}
						}, null);
		return toReturnProcesses;
	}

	public org.obrinix.workflow.api.Process[] getLatestDefinitionProcesses(final boolean onlyStandalone) {
		// For true, delegates to the IsStandalone = true filter with onlyStandalone false, since
		// that property is already the filter.
		if (!onlyStandalone) {
			return getLatestDefinitionProcesses();
		} else {
			return getLatestDefinitionProcessesByFilter("IsStandalone", "true", false);
		}
	}

	public org.obrinix.workflow.api.Process[] getLatestDefinitionProcessesByFilter(
			final String attributeName, final String attributeValue, final boolean onlyStandalone) {
		org.obrinix.workflow.api.Process[] toReturnProcesses = 
				(org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getLatestDefinitionProcessesByFilter()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = 
										AuditDBUtils.getAllLatestDefinitionProcesses(aSession);
								List<org.obrinix.workflow.api.Process> toReturnProcesses = 
										new ArrayList<org.obrinix.workflow.api.Process>();
								// Unlike getProcessesByFilter, the match is made here. The named
								// property must exist and equal attributeValue ignoring case, so
								// TRUE matches a stored true. A process lacking the property is
								// skipped.
								for (org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses) {
									Property attributeMatchProperty = 
											AuditDBUtils.getProcessProperty(
													aSession, obrinixProcess, attributeName);
									if (attributeMatchProperty != null && 
											attributeMatchProperty.getValue().equalsIgnoreCase(attributeValue)) {
										if (onlyStandalone) {
											Property standaloneProperty = 
													AuditDBUtils.getProcessProperty(
															aSession, obrinixProcess, "IsStandalone");
											if (standaloneProperty != null && 
													standaloneProperty.getValue().equalsIgnoreCase("true")) {
												toReturnProcesses.add(getProcessBO(obrinixProcess));
											}
										} else {
											toReturnProcesses.add(getProcessBO(obrinixProcess));
										}
									}
								}
								org.obrinix.workflow.api.Process[] toReturnProcessesArray = 
										new org.obrinix.workflow.api.Process[toReturnProcesses.size()];
								return toReturnProcesses.toArray(toReturnProcessesArray);
							}
						}, null);
		return toReturnProcesses;
	}

	public org.obrinix.workflow.api.ProcessInstance[] getSubProcessInstances(
			final long parentProcessInstanceId) {
		org.obrinix.workflow.api.ProcessInstance[] toReturnProcessInst = 
				(org.obrinix.workflow.api.ProcessInstance[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getSubProcessInstances()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								ProcessInstance parentProcessInstance = 
										AuditDBUtils.getProcessInstanceById(aSession, parentProcessInstanceId);
								// The result holds the metadb child instances of the parent, in
								// the iteration order of the child set.
								Set<ProcessInstance> childProcesses = 
										parentProcessInstance.getChildProcessInstances();
								org.obrinix.workflow.api.ProcessInstance[] result = 
										new org.obrinix.workflow.api.ProcessInstance[childProcesses.size()];
								int index = 0;
								for (ProcessInstance childProcess : childProcesses) {
									result[index++] = getProcessInstanceBO(childProcess);
								}
								return result;
							}
						}, null);
		return toReturnProcessInst;
	}

	public org.obrinix.workflow.api.Process[] getSubProcesses(final long processId) {
		org.obrinix.workflow.api.Process[] toReturnProcesses = 
				(org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getSubProcesses()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
										AuditDBUtils.getProcessById(aSession, processId);
								if (obrinixMetaDBProcess == null) {
									throw new ObrinixWorkflowException(
											" Process with ID [" + processId
													+ "] Not Found");
								}
								// Conversion runs inside the command so that the process's
								// sub-process links are read while the session is open.
								return getSubProcesses(obrinixMetaDBProcess);
							}
						}, null);
		return toReturnProcesses;
	}

	public org.obrinix.workflow.api.Process[] getSubProcesses(final String processName) {
		org.obrinix.workflow.api.Process[] toReturnProcesses = 
				(org.obrinix.workflow.api.Process[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getSubProcesses()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
										ProcessEngine.getLastDefinitionForProcess(
												aSession, processName);
								if (obrinixMetaDBProcess == null) {
									throw new ObrinixWorkflowException(
											" Process with name [" + processName
													+ "] Not Found");
								}
								// Throws ObrinixWorkflowException when no definition has this
								// name; otherwise uses the newest definition's sub-process links.
								return getSubProcesses(obrinixMetaDBProcess);
							}
						}, null);
		return toReturnProcesses;
	}

	public org.obrinix.workflow.api.Process[] getSubProcesses(
			final org.obrinix.metadb.model.Process obrinixMetaDBProcess) {
		Set<SubProcess> subProcesses = 
				obrinixMetaDBProcess.getSubProcessesForIdProcess();

		List<org.obrinix.workflow.api.Process> toReturnProcesses = 
				new ArrayList<org.obrinix.workflow.api.Process>();
		// Each SubProcess link names the process it calls. The called process is converted and
		// added unless the list already contains an equal Process. So two steps calling the same
		// subprocess give one entry, as far as Process.equals treats them as equal.
		for (SubProcess subProcess : subProcesses) {
			org.obrinix.workflow.api.Process process = 
					getProcessBO(subProcess.getProcessByIdSubprocess());
			if (!toReturnProcesses.contains(process)) {
				toReturnProcesses.add(process);
			}
		}

		org.obrinix.workflow.api.Process[] toReturnProcessesArray = 
				new org.obrinix.workflow.api.Process[toReturnProcesses.size()];
		return toReturnProcesses.toArray(toReturnProcessesArray);
	}

	/**
	 * Finds the first task instance having the given task name
	 * 
	 * @param taskInstances
	 *            the task instances to search
	 * @param taskName
	 *            the task name on jbpm engine
	 * @return the matching task instance, or null if none matches
	 */
	protected org.jbpm.taskmgmt.exe.TaskInstance findTaskInstanceForTask(
			Collection<org.jbpm.taskmgmt.exe.TaskInstance> taskInstances,
			String taskName) {
		// Returns the first task instance in iteration order whose name equals taskName, or null
		// if none does.
		for (org.jbpm.taskmgmt.exe.TaskInstance ti : taskInstances) {
			if (ti.getName().equals(taskName))
				return ti;
		}
		return null;
	}

	
	public String[] getHumanTaskOutgoingValues(final String processName,
			final String taskName) {
		String[] toReturn = (String[]) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getHumanTaskOutgoingValues()", jbpmEngine,
				new IObrinixJBPMCommand() {

					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						// Resolves the task's step in the newest definition with this name and
						// returns the values offered by the decision that belongs to it.
						org.obrinix.metadb.model.Process obrinixProcess = 
								ProcessEngine.getLastDefinitionForProcess(
										aSession, processName);
						Step step = AuditDBUtils.getNamedStepForProcess(
								aSession, obrinixProcess.getIdProcess(), 
								ProcessEngine.getStepLocalNamePart(processName,
										obrinixProcess.getProcessVersion(), taskName));

						return getStepOutgoingValues(aSession, step);
					}

				}, null);
		return toReturn;
	}

	public String[] getHumanTaskOutgoingValues(final long processId,
			final String taskName) {
		String[] toReturn = (String[]) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getHumanTaskOutgoingValues()", jbpmEngine,
				new IObrinixJBPMCommand() {

					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						// Same as the name-based overload, but uses the exact process version with
						// this id.
						org.obrinix.metadb.model.Process obrinixProcess = 
								AuditDBUtils.getProcessById(aSession, processId);
						Step step = AuditDBUtils.getNamedStepForProcess(
								aSession, obrinixProcess.getIdProcess(), 
								ProcessEngine.getStepLocalNamePart(obrinixProcess
										.getName(),	obrinixProcess.getProcessVersion(),taskName));

						return getStepOutgoingValues(aSession, step);
					}
				}, null);
		return toReturn;
	}

	protected Step getDecisionStepForStep(Session aSession, Step aStep) {
		// A step is its own decision step when its im.servicebindingname property equals Decision,
		// ignoring case. Otherwise, the target of the first outgoing transition the set's iterator
		// yields is taken, without checking its type. A step with no outgoing transitions gives
		// null.
		Property property = AuditDBUtils.getStepPropertyByName(
				aSession, aStep, "im.servicebindingname");
		if (property.getValue().equalsIgnoreCase("Decision")) {
			return aStep;
		}
		Set<Transition> outgoingTransitions = 
				aStep.getTransitionsForIdStepSource();
		if (outgoingTransitions.size() > 0) {
			return outgoingTransitions
					.iterator().next().getStepByIdStepTarget();
		}
		return null;
	}

	protected String[] getStepOutgoingValues(final Session aSession,
			final Step step) {
		String[] returnValues = new String[0];
		Step decisionStep = getDecisionStepForStep(aSession, step);
		if (decisionStep != null) {
			// Two properties returned for the prefix, with values approve and reject, give
			// [approve, reject] in query order. When there is no decision step, the result is an
			// empty array, never null.
			List<Property> outgoingValues = 
					AuditDBUtils.getStepPropertyWithNameLike(
							aSession, decisionStep, OUTGOING_CONDITION_VALUE_PREFIX);
			returnValues = new String[outgoingValues.size()];
			int k = 0;
			for (Property aProperty : outgoingValues) {
				returnValues[k] = aProperty.getValue();
				k++;
			}
			return returnValues;
		}
		return  returnValues;
	}
	
	public org.obrinix.workflow.api.ProcessInstance[] getProcessInstances(
			final long processId) {
		org.obrinix.workflow.api.ProcessInstance[] toReturn = 
				(org.obrinix.workflow.api.ProcessInstance[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcessInstances()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {

								// Only instances of exactly the process with this id are listed,
								// each converted with getProcessInstanceBO.
								List<ProcessInstance> instances = 
										AuditDBUtils.getProcessInstancesForProcess(
												aSession, processId);
								org.obrinix.workflow.api.ProcessInstance[] toReturn = 
										new org.obrinix.workflow.api.ProcessInstance[instances.size()];
								int i = 0;
								for (ProcessInstance pi : instances) {
									toReturn[i] = getProcessInstanceBO(pi);
									i++;
								}
								return toReturn;
							}

						}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.ProcessInstance[] getProcessInstances(final String processName) {
		org.obrinix.workflow.api.ProcessInstance[] toReturn = 
				(org.obrinix.workflow.api.ProcessInstance[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcessInstances()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {

								org.obrinix.metadb.model.Process obrinixProcess = 
										ProcessEngine.getLastDefinitionForProcess(
												aSession, processName);
								// Only instances of the newest definition with this name are
								// listed, since the lookup is by that definition's id.
								List<ProcessInstance> instances = 
										AuditDBUtils.getProcessInstancesForProcess(
												aSession, obrinixProcess.getIdProcess());
								org.obrinix.workflow.api.ProcessInstance[] toReturn = 
										new org.obrinix.workflow.api.ProcessInstance[instances.size()];

								int i = 0;
								for (ProcessInstance pi : instances) {
									toReturn[i] = getProcessInstanceBO(pi);
									i++;
								}
								return toReturn;
							}

						}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.ProcessInstance[] getProcessInstances() {
		org.obrinix.workflow.api.ProcessInstance[] toReturn = (org.obrinix.workflow.api.ProcessInstance[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getProcessInstances()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {

								// Lists the instances that getAllProcessInstancesByTechnology
								// returns for the fixed argument 6, each converted with
								// getProcessInstanceBO.
								List<ProcessInstance> instances = 
										AuditDBUtils.getAllProcessInstancesByTechnology(aSession, 6L);
								org.obrinix.workflow.api.ProcessInstance[] toReturn = 
										new org.obrinix.workflow.api.ProcessInstance[instances
												.size()];

								int i = 0;
								for (ProcessInstance pi : instances) {
									toReturn[i] = getProcessInstanceBO(pi);
									i++;
								}
								return toReturn;
							}
						}, null);
		return toReturn;
	}

	public org.obrinix.workflow.api.ProcessInstance[] getLinkedProcessInstances(
			final long processInstanceId) {
		org.obrinix.workflow.api.ProcessInstance[] result = 
				(org.obrinix.workflow.api.ProcessInstance[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getLinkedProcessInstances()",
						jbpmEngine, new IObrinixJBPMCommand() {

							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								ProcessInstance processInstance = 
										AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
								if (processInstance == null) {
									throw new ObrinixWorkflowException(
											" Process instance with ID ["
													+ processInstanceId
													+ "] Not Found");
								}
								// Throws ObrinixWorkflowException above for an unknown id.
								// Otherwise returns every instance that
								// getProcessInstancesByIdPool finds for this instance's pool id.
								List<ProcessInstance> processInstances = 
										AuditDBUtils.getProcessInstancesByIdPool(
												aSession, processInstance.getPoolInstance().getIdPool());
								org.obrinix.workflow.api.ProcessInstance[] result = 
										new org.obrinix.workflow.api.ProcessInstance[processInstances
												.size()];

								int index = 0;
								for (ProcessInstance currentProcessInstance : processInstances) {
									result[index++] = getProcessInstanceBO(currentProcessInstance);
								}
								return result;
							}
						}, null);
		return result;
	}

	public String getProcessInstanceStatus(long processInstanceId) {
		// The status is kept in a jBPM global variable whose name is derived from the instance id.
		// String.valueOf turns a null value into the text "null".
		String processInstanceStatusVariableName = 
				ProcessEngine.getProcessInstanceStatusVariableName(processInstanceId);

		Object status = 
				jbpmEngine.getControlAPI().getGlobalVariable(processInstanceId, 
						processInstanceStatusVariableName).getValue();

		return String.valueOf(status);
	}

	public String getTaskInstanceStatus(long processInstanceId, String taskName) {
		org.obrinix.workflow.api.ProcessInstance pi = 
				this.getProcessInstanceById(processInstanceId);
		// The variable name is built from the instance's process name and the task name, so one
		// status is read per task name, not per task instance.
		String taskStatusVariableName = 
				ProcessEngine.getTaskInstanceStatusVariableName(pi.getName(), taskName);

		Object status = jbpmEngine.getControlAPI().getGlobalVariable(
				processInstanceId,	taskStatusVariableName).getValue();

		return String.valueOf(status);
	}

	public String getTaskInstanceStatus(long processInstanceId,
			long taskInstanceId) {

		// Resolves the task name from the task instance id, then reads the same per-name status
		// variable.
		String taskName = ProcessEngine.getTaskNameByTaskId(taskInstanceId);
		return getTaskInstanceStatus(processInstanceId, taskName);
	}
	
	/**
	 * Gets the list of subprocess task
	 * 
	 * @param processId
	 *            the id of the process
	 * @return the array of subprocess tasks
	 */

	public SubProcessTask[] getSubprocessTasks(final long processId) {
		SubProcessTask[] toReturn = (SubProcessTask[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								// Throws ObrinixWorkflowException when no process has this id;
								// otherwise lists the subprocess-calling steps of that exact
								// version.
								org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
										AuditDBUtils.getProcessById(
												aSession, processId);
								if (obrinixMetaDBProcess == null) {
									throw new ObrinixWorkflowException(
											" Process with ID [" + processId
													+ "] Not Found");
								}
								return getSubProcessTasks(obrinixMetaDBProcess);
							}
						}, null);
		return toReturn;
	}

	public SubProcessTask[] getSubprocessTasks(final String processName) {
		SubProcessTask[] toReturn = (SubProcessTask[]) ProcessEngine
				.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()",
						jbpmEngine, new IObrinixJBPMCommand() {
							public Object execute(
									final ProcessEngine processEngine,
									final JbpmContext jbpmContext,
									final Session aSession,
									final ProcessInstanceExecutionContext instanceExecutionContext) {
								org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
										ProcessEngine.getLastDefinitionForProcess(
												aSession, processName);
								if (obrinixMetaDBProcess == null) {
									throw new ObrinixWorkflowException(
											" Process with name [" + processName
													+ "] Not Found");
								}
								return getSubProcessTasks(obrinixMetaDBProcess);
							}
						}, null);
		return toReturn;
	}

	public SubProcessTask[] getSubprocessTasks(final org.obrinix.workflow.api.Process process) {
		// Uses only the id of the given process; its name and version are not consulted.
		return getSubprocessTasks(process.getProcessId());
	}

	public SubProcessTask[] getSubProcessTasks(
			final org.obrinix.metadb.model.Process obrinixMetaDBProcess) {
		Set<SubProcess> subProcesses = 
				obrinixMetaDBProcess.getSubProcessesForIdProcess();

		List<SubProcessTask> toReturnTasks = new ArrayList<SubProcessTask>();
		// Gives one entry per SubProcess link with no deduplication. The task side is the calling
		// step with its short name, and the subprocess side is the called process's id and name.
		for (SubProcess subProcess : subProcesses) {
			Step step = subProcess.getStepByIdStep();
			org.obrinix.metadb.model.Process theMetaDbSubProcess = subProcess.getProcessByIdSubprocess();
			SubProcessTask t = new SubProcessTask();
			t.setTaskId(step.getIdStep());
			t.setTaskName(ProcessEngine.getShortTaskName(step.getName()));
			t.setSubProcessId(theMetaDbSubProcess.getIdProcess());
			t.setSubProcessName(theMetaDbSubProcess.getName());
			toReturnTasks.add(t);
		}

		SubProcessTask[] toReturnTasksArray = 
				new SubProcessTask[toReturnTasks.size()];
		return toReturnTasks.toArray(toReturnTasksArray);
	}
	
	public String[] getNextTasksNames(final long processInstanceId) {
		String[] toReturn = (String[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()",
				jbpmEngine, new IObrinixJBPMCommand() {
					public Object execute(
							final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						// Names the target step of each transition instance returned for this
						// process instance, shortened with getShortTaskName. A name repeats if two
						// transitions lead to the same step.
						List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesActiveJbpm(
								aSession, processInstanceId);
						String[] toReturnArray = new String[transitionInstances.size()];
						int index = 0;
						for (TransitionInstance transitionInstance : transitionInstances) {
							toReturnArray[index++] = ProcessEngine
									.getShortTaskName(transitionInstance
											.getStepByIdStepTarget().getName());
						}
						return toReturnArray;
					}
				}, null);
		return toReturn;
	}

	public DataHandler getTaskDocumentation(final String processName, final String taskName) {
		DataHandler toReturn = (DataHandler) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getTaskDocumentation()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						// The step is taken from the newest definition with this process name. Its
						// stored documentation bytes, MIME type and file name are wrapped in a
						// DataHandler.
						org.obrinix.metadb.model.Process obrinixProcess = 
								ProcessEngine.getLastDefinitionForProcess(
										aSession, processName);
						
						Step step = AuditDBUtils.getNamedStepForProcess(
								aSession, obrinixProcess.getIdProcess(), 
								ProcessEngine.getStepLocalNamePart(processName,
										obrinixProcess.getProcessVersion(), taskName));

						ByteArrayDataSource bads = new ByteArrayDataSource(
								step.getDocumentation(), step
										.getDocumentationMimeType());
						bads.setName(step.getDocumentationFileName());
						return new DataHandler(bads);
					}
				}, null);
		return toReturn;
	}

	public TaskInstance[] getHumanTaskInstances() {
		TaskInstance[] returnedTaskInstances = null;

		ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();
		// fetch process instances
		org.obrinix.workflow.api.ProcessInstance[] processesInstances = 
				getProcessInstances();

		// Collects the task instances of every process instance listed by getProcessInstances,
		// running one query per instance.
		for (int j = 0; j < processesInstances.length; j++) {
			long processInstanceId = processesInstances[j].getProcessInstanceId();
			TaskInstance[] taskInstances = getHumanTaskInstances(processInstanceId);
			for (int i = 0; i < taskInstances.length; i++) {
				tiList.add(taskInstances[i]);
			}
		}

		// Returns null, not an empty array, when no task instance is found.
		if (tiList.size() > 0) {
			returnedTaskInstances = tiList
					.toArray(new TaskInstance[tiList.size()]);
		}

		return returnedTaskInstances;
	}

	public TaskInstance[] getGeneratedHumanTaskInstances() {
		// Null names and dates and a state of 0 add no filter, and a process instance id of 0
		// means all instances.
		return getGeneratedHumanTaskInstances(null, null, null, null, null, null, 0, 0);
	}

	public TaskInstance[] getGeneratedHumanTaskInstances(long processInstanceId) {
		return getGeneratedHumanTaskInstances(null, null, null, null, null, null, 0, processInstanceId);
	}

	public TaskInstance[] getGeneratedHumanTaskInstances(final String processName, final String taskName,
			final Date createFrom, final Date createTo, final Date dueDateFrom, final Date dueDateTo,
			final int state,
			final long processInstanceId) {
		ProcessInstanceExecutionContext iec = null;
		// Only a positive id builds an execution context. completeCriteria reads it under the same
		// processInstanceId > 0 test, so the two conditions must stay in step.
		if (processInstanceId > 0) {
			iec = jbpmEngine
					.buildProcessInstanceExecutionContext(processInstanceId);
		}

		TaskInstance[] toReturn = (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
				"QueryAPI.getGeneratedHumanTaskInstances()",
				jbpmEngine, new IObrinixJBPMCommand() {

					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						// The criteria query runs on the Hibernate session behind the jBPM
						// context, since TaskInstance is a jBPM entity.
						Session jbpmSession = jbpmContext.getSession();
						
						Criteria criteria =
							jbpmSession.createCriteria(org.jbpm.taskmgmt.exe.TaskInstance.class);
						
						// Only task instances without an end date are selected, that is, those
						// still open.
						criteria.add(Restrictions.isNull("end"));

						completeCriteria(criteria, processName, taskName, createFrom, createTo,
								dueDateFrom, dueDateTo, state, processInstanceId,instanceExecutionContext);

						List<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = criteria.list();

						ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();

						for (org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstanceForTask : jbpmTaskInstances) {
							String processDefName = jbpmTaskInstanceForTask.getProcessInstance().getProcessDefinition().getName();
							org.obrinix.workflow.api.Process process = getProcess(processDefName);
							// Each result's obrinix process instance id comes from its own jBPM
							// process instance, so the results can span many process instances
							// when no id filter is set.
							ProcessInstance obrinixPi = 
									ProcessEngine.getObrinixProcessInstanceFromJBPMProcessInstance(
											jbpmTaskInstanceForTask.getProcessInstance(), obrinixSession);
							org.obrinix.workflow.api.TaskInstance ti = 
									jbpmEngine.getObrinixTaskInstanceFromJBPMProcessInstance(
											obrinixSession, jbpmTaskInstanceForTask, process, 
											obrinixPi.getIdProcessInstance(), getTaskCompletionPercentage(jbpmTaskInstanceForTask));
							tiList.add(ti);
						}
						org.obrinix.workflow.api.TaskInstance[] returnedTaskInstances;
						// An empty result is returned as a zero-length array rather than null.
						if (tiList.size() > 0) {
							returnedTaskInstances = 
									tiList.toArray(new org.obrinix.workflow.api.TaskInstance[tiList.size()]);
						} else {
							returnedTaskInstances = new org.obrinix.workflow.api.TaskInstance[0];
						}
						return returnedTaskInstances;
					}

				}, iec);
		return toReturn;
	}
	
	private void completeCriteria(final Criteria criteria,
			final String processName, final String taskName,
			final Date createFrom, final Date createTo,
			final Date dueDateFrom, final Date dueDateTo,
			final int state, final long processInstanceId,
			final ProcessInstanceExecutionContext iec) {
		// For each date pair, both bounds give an inclusive between, only a lower bound gives ge,
		// and only an upper bound gives le. For example, createFrom set with createTo null adds
		// create >= createFrom.
		if (createFrom != null) {
			if (createTo != null) {
				criteria.add(Restrictions.between(
						"create", createFrom, createTo));
			} else {
				criteria.add(Restrictions.ge(
						"create", createFrom));
			}
		} else {
			if (createTo != null) {
				criteria.add(Restrictions.le(
						"create", createTo));
			}
		}

		if (dueDateFrom != null) {
			if (dueDateTo != null) {
				criteria.add(Restrictions.between(
						"dueDate", dueDateFrom, dueDateTo));
			} else {
				criteria.add(Restrictions.ge(
						"dueDate", dueDateFrom));
			}
		} else {
			if (dueDateTo != null) {
				criteria.add(Restrictions.le(
						"dueDate", dueDateTo));
			}
		}

		if (taskName != null) {
			criteria.add(Restrictions.eq("name", taskName));
		}
		if (processName != null) {
			// The process name filter joins from the task instance through processInstance to
			// processDefinition, so it matches any definition version with that name.
			criteria.createCriteria("processInstance").createCriteria(
					"processDefinition").add(Restrictions.eq("name", processName));
		}

		// 1: not started yet, 4: started
		if (state == 1) {
			criteria.add(Restrictions.isNull("start"));
		}
		if (state == 4) {
			criteria.add(Restrictions.isNotNull("start"));
		}
		
		//add constraint on processInstanceId
		if (processInstanceId > 0) {
			// Filters on the jBPM process instance id taken from the execution context, not on the
			// obrinix id passed in.
			criteria.add(Restrictions.eq(
					"processInstance.id", iec.getJbpmProcessInstanceId()));
		}
	}

	public org.obrinix.workflow.api.Task getHumanTask(final long processId,
			final String taskName) {
		Task toReturn = (Task) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getHumanTask()", jbpmEngine, new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						
						// Resolves the process and builds the task within one metadb session, so
						// getTask reuses that session.
						org.obrinix.workflow.api.Process aProcess = getProcess(aSession, processId);
						return getTask(aSession, aProcess, taskName);
					}
				}, null);
		return toReturn;
	}
	
	public Task getTask(final Session aSession, final org.obrinix.workflow.api.Process aProcess, final String taskName) {
		// Ids and names are always set from the step, while form settings are set only when the
		// step has a FormId property. Title, application, form and task are each set only when the
		// property exists with a non-empty value.
		org.obrinix.workflow.api.Task task = new org.obrinix.workflow.api.Task();
		Step step = AuditDBUtils.getNamedStepForProcess(
				aSession, aProcess.getProcessId(), ProcessEngine.getStepLocalNamePart(aProcess
						.getName(), aProcess.getVersion(), taskName));

		task.setTaskId(step.getIdStep());
		task.setTaskName(taskName);
		task.setProcessName(aProcess.getName());
		task.setProcessId(aProcess.getProcessId());

		Property propertyFormId = AuditDBUtils.getStepPropertyByName(
				aSession, step, PROPERTY_FORM_ID);

		// a task without a form id is not configured
		if (propertyFormId != null) {
			Property propertyFormType = AuditDBUtils.getStepPropertyByName(
					aSession, step, PROPERTY_FORM_TYPE);
			Property propertyFormTitle = AuditDBUtils.getStepPropertyByName(
					aSession, step, PROPERTY_FORM_TITLE);
			Property propertyFormApplication = 
					AuditDBUtils.getStepPropertyByName(
							aSession, step, PROPERTY_FORM_APPLICATION);
			Property propertyFormForm = 
					AuditDBUtils.getStepPropertyByName(
							aSession, step, PROPERTY_FORM_FORM);
			Property propertyFormTask = 
					AuditDBUtils.getStepPropertyByName(
							aSession, step, PROPERTY_FORM_TASK);

			// only validate if returned a title (form based task)
			if (propertyFormTitle != null) {
				String title = propertyFormTitle.getValue();

				if (title != null && title.length() > 0) {
					task.setFormTitle(title);
				}
			}
			// only validate if returned an application (form based task)
			if (propertyFormApplication != null) {
				String application = propertyFormApplication.getValue();

				if (application != null && application.length() > 0) {
					task.setFormApplication(application);
				}
			}

			// only validate if returned an form (form based task)
			if (propertyFormForm != null) {
				String form = propertyFormForm.getValue();

				if (form != null && form.length() > 0) {
					task.setFormForm(form);
				}
			}

			// only validate if returned an task (form based task)
			if (propertyFormTask != null) {
				String aTask = propertyFormTask.getValue();

				if (aTask != null && aTask.length() > 0) {
					task.setFormTask(aTask);
				}
			}

			String schemaIdentifier = propertyFormId.getValue();
			log.debug("schema metadata id = " + schemaIdentifier);

			SchemaMetadata md = null;
			SchemaDefinition sd = null;
			// The FormId value ___NoIdRequired__ skips the schema lookup and yields an empty
			// SchemaDefinition, as does an id with no stored schema. A lookup or parse failure is
			// rethrown as ObrinixWorkflowException naming the id.
			if ("___NoIdRequired__".equals(schemaIdentifier)) {
				// no schema to load: use an empty schema definition
				sd = new SchemaDefinition();
			} else {
				try {
					md = AuditDBUtils.getSchemaDefinition(
							aSession, schemaIdentifier);
					if (md == null) {
						log
								.warn("Schema metadata is null for schema "
										+ schemaIdentifier);

						// schema not found: use an empty schema definition
						sd = new SchemaDefinition();
					} else {
						sd = SchemaDefinition
								.parseSchema(md.getDataSchema());
					}
				} catch (Exception ex) {
					throw new ObrinixWorkflowException(
							"Unable to retrieve schema definition with id: "
									+ schemaIdentifier, ex);
				}
			}

			// A missing FormType property counts as an empty string. Known names map to NoForm 0,
			// Dynamic 1, Flex 2, OrbeonForm 3 and PdfForm 4; any other text leaves the form type
			// null.
			String formTypeString = (propertyFormType == null ? ""
					: propertyFormType.getValue());
			Integer formTypeNumber = null;
			if (formTypeString.equals("NoForm")) {
				formTypeNumber = 0;
			} else if (formTypeString.equals("Dynamic")) {
				formTypeNumber = 1;
			} else if (formTypeString.equals("Flex")) {
				formTypeNumber = 2;
			} else if (formTypeString.equals("OrbeonForm")) {
				formTypeNumber = 3;
			} else if (formTypeString.equals("PdfForm")) {
				formTypeNumber = 4;
			}

			task.setFormType(formTypeNumber);

			if (sd != null) {
				// The schema definition takes the FormId value as its name, the no-id value
				// included.
				sd.setName(schemaIdentifier);
			}
			task.setSchemaDefinition(sd);
		}
		return task;
	}
	
	public Variable[] getProcessProperties(final long processId) {
		Variable[] toReturn = (Variable[]) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getProcessProperties()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						// Each property of the process with this id becomes a Variable holding its
						// code and value, in query order.
						List<Property> properties = 
								AuditDBUtils.getProcessProperty(
										aSession, processId);

						Variable[] result = new Variable[properties.size()];
						int i = 0;
						for (Property prop : properties) {
							
							result[i++] = new Variable(prop.getCode(), prop.getValue());
						}

						return result;
					}

				}, null);

		return toReturn;
	}

	public Variable[] getProcessProperties(final String processName) {
		Variable[] toReturn = (Variable[]) ProcessEngine.doQueryWithinObrinix(
				"QueryAPI.getProcessProperties()", jbpmEngine,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session obrinixSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {

						// Same as the id overload, but reads the properties of the newest
						// definition with this name.
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = 
								ProcessEngine.getLastDefinitionForProcess(
										obrinixSession, processName);

						List<Property> properties = 
								AuditDBUtils.getProcessProperty(
										obrinixSession, obrinixMetaDBProcess.getIdProcess());

						Variable[] result = new Variable[properties.size()];
						int i = 0;
						for (Property prop : properties) {
							
							result[i++] = new Variable(prop.getCode(), prop.getValue());
						}

						return result;
					}

				}, null);

		return toReturn;
	}

	public TaskInstance[] getHumanTaskInstancesAssignedToActor(final String actorId) {
		// Super users get every open, already started task instance (state 4) across all
		// processes. Others get open task instances whose actorId equals theirs.
		if (jbpmEngine.isSuperUser(actorId)) {
			return getGeneratedHumanTaskInstances(null,
					null, null, null, null, null, 4, 0);
		} else {
			TaskInstance[] toReturn = (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix(
					"QueryAPI.getHumanTaskInstancesAssignedToActor()",
					jbpmEngine, new IObrinixJBPMCommand() {

						public Object execute(
								final ProcessEngine processEngine,
								final JbpmContext jbpmContext,
								final Session aSession,
								final ProcessInstanceExecutionContext instanceExecutionContext) {

							// Queries on the jBPM Hibernate session, as
							// getGeneratedHumanTaskInstances does, since TaskInstance is a jBPM
							// entity.
							Session jbpmSession = jbpmContext.getSession();
							
							Criteria criteria =
								jbpmSession.createCriteria(org.jbpm.taskmgmt.exe.TaskInstance.class);
							
							criteria.add(Restrictions.isNull("end"));
							
							// Only direct assignment to the actor counts here; pooled role
							// assignments are not matched.
							criteria.add(Restrictions.eq("actorId", actorId));
							
							List<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = criteria.list();

							ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();

							for (org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstanceForTask : jbpmTaskInstances) {
								// Each task instance is converted using the newest obrinix
								// definition of its process name and the obrinix instance mapped
								// from its jBPM process instance.
								String processName = jbpmTaskInstanceForTask.getProcessInstance().getProcessDefinition().getName();
								org.obrinix.workflow.api.Process process = getProcess(processName);
								ProcessInstance obrinixPi = 
										ProcessEngine.getObrinixProcessInstanceFromJBPMProcessInstance(
												jbpmTaskInstanceForTask.getProcessInstance(), aSession);
								TaskInstance ti = jbpmEngine.getObrinixTaskInstanceFromJBPMProcessInstance(
										aSession, jbpmTaskInstanceForTask, process, 
										obrinixPi.getIdProcessInstance(),getTaskCompletionPercentage(jbpmTaskInstanceForTask));
								tiList.add(ti);
							}
							return tiList
									.toArray(new TaskInstance[tiList.size()]);
						}

					}, null);
			return toReturn;
		}
	}
}
