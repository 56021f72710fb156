/*
 * Read-only Hibernate queries over the metadb model, each running on a session that the caller
 * opens and closes. Single-row lookups use uniqueResult, so they throw when several rows match,
 * and list queries sort by id or code so their order is stable. Only
 * getAllLatestDefinitionProcesses does work in Java, picking for each name the highest numeric
 * version from the full process list.
 */
package org.obrinix.metadb.dbutils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;

/**
 * Read queries over the obrinix metadb, on the caller's session. A single-row lookup returns null
 * when nothing matches.
 */
@SuppressWarnings("unchecked")
public class AuditDBUtils {

	public static Process getProcessById(Session aSession, long processId) {
		return (Process) aSession.createQuery("from Process p where p.idProcess = :id")
				.setLong("id", processId).uniqueResult();
	}

	/**
	 * The version is matched as exact text, so "10" and "010" are different versions.
	 */
	public static Process getProcessByNameAndVersion(Session aSession, String name, String version) {
		return (Process) aSession.createQuery(
				"from Process p where p.name = :name and p.processVersion = :version")
				.setString("name", name).setString("version", version).uniqueResult();
	}

	public static List<Process> getAllProcesses(Session aSession) {
		return aSession.createQuery("from Process p order by p.idProcess").list();
	}

	/**
	 * The newest version of each process name, versions compared as numbers ("10" after "9"); a
	 * version that is not a number counts as 0.
	 */
	public static List<Process> getAllLatestDefinitionProcesses(Session aSession) {
		// Keyed by name in the order names first appear, which follows idProcess because
		// getAllProcesses sorts by it.
		Map<String, Process> latest = new LinkedHashMap<String, Process>();
		for (Process process : getAllProcesses(aSession)) {
			Process other = latest.get(process.getName());
			// Strictly greater, so on equal numbers the lower id wins. Example: Invoice "9" (id 3)
			// is stored first, then "10" (id 4) replaces it since 10 > 9, whereas text order would
			// keep "9".
			if (other == null || versionNumber(process) > versionNumber(other)) {
				latest.put(process.getName(), process);
			}
		}
		return new ArrayList<Process>(latest.values());
	}

	private static long versionNumber(Process process) {
		try {
			return Long.parseLong(process.getProcessVersion());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * The processes having a property with this code and this value, the value compared
	 * case-insensitively.
	 */
	public static List<Process> getProcessesFilteredByPropertyName(Session aSession,
			String propertyName, String propertyValue) {
		// Example: code Category with value "SALES" matches "sales" and "Sales", giving processes
		// 1, 3 and 4. A process is listed once for each of its properties that match.
		return aSession.createQuery("select p from Property pr join pr.process p"
				+ " where pr.code = :code and lower(pr.value) = lower(:value) order by p.idProcess")
				.setString("code", propertyName).setString("value", propertyValue).list();
	}

	/**
	 * Throws if the process has two properties with this code.
	 */
	public static Property getProcessProperty(Session aSession, Process process, String code) {
		return (Property) aSession.createQuery(
				"from Property pr where pr.process.idProcess = :id and pr.code = :code")
				.setLong("id", process.getIdProcess()).setString("code", code).uniqueResult();
	}

	public static List<Property> getProcessProperty(Session aSession, Long processId) {
		return aSession.createQuery(
				"from Property pr where pr.process.idProcess = :id order by pr.idProperty")
				.setLong("id", processId).list();
	}

	/**
	 * Step names are full names such as "Order/1/Review", not bare task names.
	 */
	public static Step getNamedStepForProcess(Session aSession, Long processId, String stepName) {
		return (Step) aSession.createQuery(
				"from Step s where s.process.idProcess = :id and s.name = :name")
				.setLong("id", processId).setString("name", stepName).uniqueResult();
	}

	public static Property getStepPropertyByName(Session aSession, Step step, String code) {
		return (Property) aSession.createQuery(
				"from Property pr where pr.step.idStep = :id and pr.code = :code")
				.setLong("id", step.getIdStep()).setString("code", code).uniqueResult();
	}

	/**
	 * The properties of the step whose code starts with the given text, in code order.
	 */
	public static List<Property> getStepPropertyWithNameLike(Session aSession, Step step,
			String codePrefix) {
		// Text order puts "TaskAttributes.1.name" and ".1.value" before ".10.name", because '.'
		// sorts before '0'. The prefix "TaskAttributes.1" also matches the .10 codes, and '%' or
		// '_' in the prefix act as wildcards.
		return aSession.createQuery("from Property pr where pr.step.idStep = :id"
				+ " and pr.code like :prefix order by pr.code")
				.setLong("id", step.getIdStep()).setString("prefix", codePrefix + "%").list();
	}

	public static SchemaMetadata getSchemaDefinition(Session aSession, String identifier) {
		return (SchemaMetadata) aSession.createQuery(
				"from SchemaMetadata sm where sm.identifier = :identifier")
				.setString("identifier", identifier).uniqueResult();
	}

	public static ProcessInstance getProcessInstanceById(Session aSession, long processInstanceId) {
		return (ProcessInstance) aSession.createQuery(
				"from ProcessInstance pi where pi.idProcessInstance = :id")
				.setLong("id", processInstanceId).uniqueResult();
	}

	public static List<ProcessInstance> getProcessInstancesForProcess(Session aSession,
			long processId) {
		return aSession.createQuery("from ProcessInstance pi where pi.process.idProcess = :id"
				+ " order by pi.idProcessInstance").setLong("id", processId).list();
	}

	/**
	 * Technology ids are those of Process.idTechnology; jBPM processes have 6.
	 */
	public static List<ProcessInstance> getAllProcessInstancesByTechnology(Session aSession,
			long technologyId) {
		return aSession.createQuery("from ProcessInstance pi where pi.process.idTechnology = :id"
				+ " order by pi.idProcessInstance").setLong("id", technologyId).list();
	}

	public static List<ProcessInstance> getProcessInstancesByIdPool(Session aSession, Long idPool) {
		return aSession.createQuery("from ProcessInstance pi where pi.poolInstance.idPool = :id"
				+ " order by pi.idProcessInstance").setLong("id", idPool).list();
	}

	/**
	 * The active transition instances of a process instance: their targets are the steps that
	 * the instance is at.
	 */
	public static List<TransitionInstance> getTransitionInstancesActiveJbpm(Session aSession,
			long processInstanceId) {
		// The active flag is bound as a boolean parameter; sorting by id keeps the result order
		// the same between calls.
		return aSession.createQuery("from TransitionInstance ti"
				+ " where ti.processInstance.idProcessInstance = :id and ti.active = :active"
				+ " order by ti.idTransitionInstance")
				.setLong("id", processInstanceId).setBoolean("active", true).list();
	}
}
