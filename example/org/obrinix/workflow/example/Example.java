/*
 * Prints every process, the human tasks of the process named Order with their roles, one actor's
 * task instances, and the next task names and graph of the sample Order instance. All queries go
 * through the one IQueryAPI that Sample.load builds and fills, so the sample loads before anything
 * prints.
 */
package org.obrinix.workflow.example;

import java.util.Arrays;

import org.obrinix.workflow.api.IQueryAPI;
import org.obrinix.workflow.api.Process;
import org.obrinix.workflow.api.Task;
import org.obrinix.workflow.api.TaskInstance;

/**
 * Loads the sample and prints what a few queries return: mvn -B -q test-compile exec:java
 */
public class Example {
	public static void main(String[] args) {
		IQueryAPI queryAPI = Sample.load();
		for (Process process : queryAPI.getProcesses()) {
			System.out.println("process " + process.getProcessId() + ": " + process.getName()
					+ " version " + process.getVersion());
		}
		for (Task task : queryAPI.getHumanTask("Order")) {
			System.out.println("task of Order: " + task.getTaskName() + ", roles "
					+ task.getEnabledRoles());
		}
		// In Sample's profile map this actor holds only the manager role.
		for (TaskInstance taskInstance : queryAPI.getHumanTaskInstancesForActor("bob")) {
			System.out.println("task instance for bob: " + taskInstance.getTaskName()
					+ " of process instance " + taskInstance.getProcessInstanceId() + ", "
					+ taskInstance.getCompletionPercentage() + "% done");
		}
		// ORDER_INSTANCE_ID is the metadb instance id, which Sample links to the jBPM instance it
		// started.
		System.out.println("next tasks of the Order instance: "
				+ Arrays.toString(queryAPI.getNextTasksNames(Sample.ORDER_INSTANCE_ID)));
		System.out.println("graph of the Order instance: "
				+ queryAPI.getProcessInstanceGraph(Sample.ORDER_INSTANCE_ID));
	}
}
