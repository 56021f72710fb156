/*
 * Connects the jBPM engine with the metadb that records processes, steps and instances. Every
 * query runs through doQuery, which opens a fresh metadb session and transaction, and optionally a
 * jBPM context, runs one command, then commits or rolls back and closes both, so nothing stays
 * open between calls. Around that sit lookups that turn a metadb process instance id into its jBPM
 * id and build step names of the form process/version/task. Other methods decide which actor may
 * take a task instance and copy jBPM task instances into API TaskInstance beans.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.taskmgmt.exe.PooledActor;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Step;
import org.obrinix.workflow.api.IProcessEngine;
import org.obrinix.workflow.api.IProfileService;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Process;
import org.obrinix.workflow.api.Task;
import org.obrinix.workflow.api.TaskInstance;

/**
 * The jBPM engine with the obrinix metadb beside it: runs the queries of the APIs, each in its own
 * metadb session (and jBPM context), and maps jBPM objects to the API's.
 */
public class ProcessEngine implements IProcessEngine {
	/**
	 * The metadb keeps the step of a task under "process name/version/task name".
	 */
	private static final String STEP_NAME_SEPARATOR = "/";

	private JbpmConfiguration jbpmConfiguration = null;
	private SessionFactory obrinixSessionFactory = null;
	private IProfileService profileService = null;
	private String superUserRole = null;
	/**
	 * Created with this before the constructor body runs; ControlAPI only stores the reference and
	 * uses it when a query is made.
	 */
	private ControlAPI controlAPI = new ControlAPI(this);

	/**
	 * @param obrinixSessionFactory
	 *            the metadb, as metadb.cfg.xml configures it
	 * @param superUserRole
	 *            the role whose actors may see and take every task instance
	 */
	public ProcessEngine(JbpmConfiguration jbpmConfiguration, SessionFactory obrinixSessionFactory,
			IProfileService profileService, String superUserRole) {
		this.jbpmConfiguration = jbpmConfiguration;
		this.obrinixSessionFactory = obrinixSessionFactory;
		this.profileService = profileService;
		this.superUserRole = superUserRole;
	}

	/**
	 * Runs the command in a metadb session and transaction of its own, with no jBPM context.
	 */
	public static Object doQueryWithinObrinix(String label, ProcessEngine engine,
			IObrinixJBPMCommand command, ProcessInstanceExecutionContext iec) {
		return doQuery(label, engine, command, iec, false);
	}

	/**
	 * Runs the command in a metadb session and transaction, and a jBPM context, of its own.
	 */
	public static Object doQueryWithinJBPMAndObrinix(String label, ProcessEngine engine,
			IObrinixJBPMCommand command, ProcessInstanceExecutionContext iec) {
		return doQuery(label, engine, command, iec, true);
	}

	private static Object doQuery(String label, ProcessEngine engine,
			IObrinixJBPMCommand command, ProcessInstanceExecutionContext iec, boolean withJbpm) {
		Session obrinixSession = engine.obrinixSessionFactory.openSession();
		Transaction tx = obrinixSession.beginTransaction();
		// Created only when withJbpm is set; otherwise the command receives a null context.
		JbpmContext jbpmContext = withJbpm ? engine.jbpmConfiguration.createJbpmContext() : null;
		try {
			Object result = command.execute(engine, jbpmContext, obrinixSession, iec);
			// The metadb commit happens before the jBPM context closes in the finally block, so
			// metadb work is committed first.
			tx.commit();
			return result;
		} catch (RuntimeException ex) {
			tx.rollback();
			if (jbpmContext != null) {
				// Marking the context rollback-only makes its close in the finally block discard
				// the jBPM work instead of committing it.
				jbpmContext.setRollbackOnly();
			}
			// A workflow exception passes through unchanged, so messages such as the not-found
			// text keep their wording; anything else is wrapped with the label, e.g.
			// "ControlAPI.getGlobalVariable() failed".
			if (ex instanceof ObrinixWorkflowException) {
				throw ex;
			}
			throw new ObrinixWorkflowException(label + " failed", ex);
		} finally {
			if (jbpmContext != null) {
				jbpmContext.close();
			}
			obrinixSession.close();
		}
	}

	/**
	 * The metadb process of that name with the highest version, or null.
	 */
	public static org.obrinix.metadb.model.Process getLastDefinitionForProcess(Session aSession,
			String processName) {
		// Returns the first entry of the latest-definition list whose name matches exactly and
		// case-sensitively; a null processName matches nothing, so the result is null.
		for (org.obrinix.metadb.model.Process process : AuditDBUtils
				.getAllLatestDefinitionProcesses(aSession)) {
			if (process.getName().equals(processName)) {
				return process;
			}
		}
		return null;
	}

	public static String getStepLocalNamePart(String processName, String version, String taskName) {
		// For ("Order", "1", "Review") this gives "Order/1/Review", the name the step is stored
		// under.
		return processName + STEP_NAME_SEPARATOR + version + STEP_NAME_SEPARATOR + taskName;
	}

	/**
	 * The task name in a step name: what follows its last separator.
	 */
	public static String getShortTaskName(String stepName) {
		// When the name has no separator, lastIndexOf gives -1, so the substring starts at 0 and
		// the whole name is returned.
		return stepName.substring(stepName.lastIndexOf(STEP_NAME_SEPARATOR) + 1);
	}

	public static ProcessInstance getObrinixProcessInstanceFromJBPMProcessInstance(
			org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance, Session aSession) {
		// uniqueResult gives null when no metadb instance records that jBPM id and throws when
		// more than one does.
		return (ProcessInstance) aSession.createQuery(
				"from ProcessInstance pi where pi.idJbpmProcessInstance = :id")
				.setLong("id", jbpmProcessInstance.getId()).uniqueResult();
	}

	public ProcessInstanceExecutionContext buildProcessInstanceExecutionContext(
			final long processInstanceId) {
		// Looks up the metadb instance in its own short session, passing null as the execution
		// context because none exists yet, and wraps the jBPM id that the instance records.
		Long jbpmProcessInstanceId = (Long) doQueryWithinObrinix(
				"ProcessEngine.buildProcessInstanceExecutionContext()", this,
				new IObrinixJBPMCommand() {
					public Object execute(final ProcessEngine processEngine,
							final JbpmContext jbpmContext,
							final Session aSession,
							final ProcessInstanceExecutionContext instanceExecutionContext) {
						ProcessInstance processInstance = 
								AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
						// An unknown id is reported as ObrinixWorkflowException, which doQuery
						// rethrows without wrapping.
						if (processInstance == null) {
							throw new ObrinixWorkflowException(" ProcessInstance with ID ["
									+ processInstanceId + "] Not Found");
						}
						return processInstance.getIdJbpmProcessInstance();
					}
				}, null);
		return new ProcessInstanceExecutionContext(jbpmProcessInstanceId);
	}

	public boolean isSuperUser(String actorId) {
		// A null actor is never a super user, and the profile service is then not asked.
		return actorId != null && profileService.getUserRoles(actorId).contains(superUserRole);
	}

	public IProfileService getProfileService() {
		return profileService;
	}

	public ControlAPI getControlAPI() {
		return controlAPI;
	}

	/**
	 * The process variable that holds the status of a metadb process instance.
	 */
	public static String getProcessInstanceStatusVariableName(long processInstanceId) {
		return "ProcessInstanceStatus_" + processInstanceId;
	}

	/**
	 * The process variable that holds the status of a task of a process.
	 */
	public static String getTaskInstanceStatusVariableName(String processName, String taskName) {
		return "TaskStatus_" + processName + "_" + taskName;
	}

	/**
	 * The name of a jBPM task instance, read from the jBPM database of JbpmConfiguration.getInstance().
	 */
	public static String getTaskNameByTaskId(long taskInstanceId) {
		// Uses the JbpmConfiguration.getInstance() configuration rather than the one this engine
		// holds, and closes the context even when the lookup throws.
		JbpmContext jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
		try {
			return jbpmContext.getTaskInstance(taskInstanceId).getName();
		} finally {
			jbpmContext.close();
		}
	}

	/**
	 * Assigned to the actor, or unassigned and pooled to one of the actor's roles; a super user
	 * may take any.
	 */
	public boolean isTaskAssignableToUser(org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance,
			String actorId) {
		// The checks run in order: super user first, then an exact match with the assigned actor.
		if (isSuperUser(actorId) || actorId.equals(jbpmTaskInstance.getActorId())) {
			return true;
		}
		// A task assigned to someone else, or one with no pooled actors, is closed to everyone
		// except the two cases above.
		if (jbpmTaskInstance.getActorId() != null || jbpmTaskInstance.getPooledActors() == null) {
			return false;
		}
		List<String> roles = profileService.getUserRoles(actorId);
		for (Object pooledActor : jbpmTaskInstance.getPooledActors()) {
			// Pooled actor ids are compared with the actor's role names, so a task pooled to
			// "clerk" can be assigned to any actor whose roles include "clerk".
			if (roles.contains(((PooledActor) pooledActor).getActorId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Status 1 when the jBPM instance is not started yet, 4 when it is. The step is the one of the
	 * task in the given process version.
	 */
	public TaskInstance getObrinixTaskInstanceFromJBPMProcessInstance(Session aSession,
			org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance, Process process,
			long processInstanceId, int completionPercentage) {
		TaskInstance taskInstance = new TaskInstance();
		taskInstance.setTaskInstanceId(jbpmTaskInstance.getId());
		taskInstance.setTaskName(jbpmTaskInstance.getName());
		taskInstance.setAssignedTo(jbpmTaskInstance.getActorId());
		taskInstance.setCreate(jbpmTaskInstance.getCreate());
		taskInstance.setStart(jbpmTaskInstance.getStart());
		taskInstance.setEnd(jbpmTaskInstance.getEnd());
		taskInstance.setDueDate(jbpmTaskInstance.getDueDate());
		// No start date means not started, status 1; any start date gives 4, even when an end date
		// is set.
		taskInstance.setStatus(jbpmTaskInstance.getStart() == null ? 1 : 4);
		// The step is found by the process id and the name built from the process name, version
		// and jBPM task name, e.g. "Order/1/Review".
		Step step = AuditDBUtils.getNamedStepForProcess(aSession, process.getProcessId(),
				getStepLocalNamePart(process.getName(), process.getVersion(),
						jbpmTaskInstance.getName()));
		taskInstance.setTaskId(step.getIdStep());
		taskInstance.setProcess(process);
		taskInstance.setProcessInstanceId(processInstanceId);
		taskInstance.setCompletionPercentage(completionPercentage);
		return taskInstance;
	}

	/**
	 * The placeholder of a task that has no jBPM instance yet: status 0, no jBPM id.
	 */
	public TaskInstance getNotGeneratedObrinixTaskInstanceFromJBPMProcessInstance(Task task,
			long processInstanceId) {
		// Only the name, step id, process and instance id are set; the jBPM id and dates stay
		// null, and status and percentage stay 0.
		TaskInstance taskInstance = new TaskInstance();
		taskInstance.setTaskName(task.getTaskName());
		taskInstance.setTaskId(task.getTaskId());
		// The Process gets only the id and name that the Task carries; its version stays unset.
		Process process = new Process();
		process.setProcessId(task.getProcessId());
		process.setName(task.getProcessName());
		taskInstance.setProcess(process);
		taskInstance.setProcessInstanceId(processInstanceId);
		return taskInstance;
	}
}
