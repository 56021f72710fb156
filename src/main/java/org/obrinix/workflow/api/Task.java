/*
 * A plain bean that carries one human task of a process definition from the query layer to
 * callers. Every field starts null and is filled through its setter; no setter checks or converts
 * its value. The step id, jBPM id and role list identify the task, while the form fields and
 * schema describe what a form based task shows.
 */
package org.obrinix.workflow.api;

import java.util.List;

import org.obrinix.metadata.SchemaDefinition;

/**
 * A human task of a process definition: the metadb step id (taskId), the jBPM task id
 * (internalId), the roles it is pooled to and, for a form based task, its form and data schema.
 * Form types: NoForm 0, Dynamic 1, Flex 2, OrbeonForm 3, PdfForm 4.
 */
public class Task {
	private Long taskId;
	private Long internalId;
	private String taskName;
	/**
	 * The setter keeps the given list itself and the getter hands that same list back, so a caller
	 * that changes it changes what every later reader of this task sees.
	 */
	private List<String> enabledRoles;
	private String processName;
	/**
	 * Paired with processName; ProcessEngine reads both when it builds the placeholder instance of
	 * a task that jBPM has not created yet.
	 */
	private Long processId;
	private String formTitle;
	private String formApplication;
	private String formForm;
	private String formTask;
	/**
	 * An Integer, so it stays null until set; QueryAPIRulesTest expects 0 for the Approve task,
	 * which has no schema.
	 */
	private Integer formType;
	private SchemaDefinition schemaDefinition;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getInternalId() {
		return internalId;
	}

	public void setInternalId(Long internalId) {
		this.internalId = internalId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public List<String> getEnabledRoles() {
		return enabledRoles;
	}

	public void setEnabledRoles(List<String> enabledRoles) {
		this.enabledRoles = enabledRoles;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getFormTitle() {
		return formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public String getFormApplication() {
		return formApplication;
	}

	public void setFormApplication(String formApplication) {
		this.formApplication = formApplication;
	}

	public String getFormForm() {
		return formForm;
	}

	public void setFormForm(String formForm) {
		this.formForm = formForm;
	}

	public String getFormTask() {
		return formTask;
	}

	public void setFormTask(String formTask) {
		this.formTask = formTask;
	}

	public Integer getFormType() {
		return formType;
	}

	public void setFormType(Integer formType) {
		this.formType = formType;
	}

	public SchemaDefinition getSchemaDefinition() {
		return schemaDefinition;
	}

	public void setSchemaDefinition(SchemaDefinition schemaDefinition) {
		this.schemaDefinition = schemaDefinition;
	}
}
