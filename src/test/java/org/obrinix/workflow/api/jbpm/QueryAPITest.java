/*
 * Calls each QueryAPI query once against the example sample and checks its answer, using the
 * sample's id constants and short string forms of the results. Expected lists follow the order the
 * queries return, except where a test picks by name or sorts first.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.junit.Test;
import org.obrinix.workflow.api.Process;
import org.obrinix.workflow.api.ProcessInstance;
import org.obrinix.workflow.api.SubProcessTask;
import org.obrinix.workflow.api.Task;
import org.obrinix.workflow.api.TaskInstance;
import org.obrinix.workflow.api.Variable;
import org.obrinix.workflow.example.Sample;

/**
 * One test for each query that QueryAPI answers, on the example's sample.
 */
public class QueryAPITest {
	/**
	 * Loaded once when the class initializes and shared with QueryAPIRulesTest; since every test
	 * reads the same sample, a test that changed it would change what the others see.
	 */
	static final QueryAPI api = Sample.load();

	/**
	 * Turns each instance into "task@processInstanceId", e.g. "Review@10", so a whole list
	 * compares in one assertion.
	 */
	static List<String> names(TaskInstance[] taskInstances) {
		List<String> names = new ArrayList<String>();
		for (TaskInstance taskInstance : taskInstances) {
			names.add(taskInstance.getTaskName() + "@" + taskInstance.getProcessInstanceId());
		}
		return names;
	}

	/**
	 * Formats each process as "id:name:version", e.g. "1:Order:1".
	 */
	static List<String> ids(Process[] processes) {
		List<String> ids = new ArrayList<String>();
		for (Process process : processes) {
			ids.add(process.getProcessId() + ":" + process.getName() + ":" + process.getVersion());
		}
		return ids;
	}

	static List<Long> ids(ProcessInstance[] processInstances) {
		List<Long> ids = new ArrayList<Long>();
		for (ProcessInstance processInstance : processInstances) {
			ids.add(processInstance.getProcessInstanceId());
		}
		return ids;
	}

	@Test
	public void humanTasksOfAProcess() {
		Task[] tasks = api.getHumanTask(Sample.ORDER_ID);
		assertEquals(2, tasks.length);
		// The two tasks may come in either order, so Review is picked by name.
		Task review = tasks[0].getTaskName().equals("Review") ? tasks[0] : tasks[1];
		assertEquals(Long.valueOf(11), review.getTaskId());
		// internalId is checked only for being positive, not for a fixed value; the roles are
		// expected in this order.
		assertTrue(review.getInternalId() > 0);
		assertEquals(Arrays.asList("clerk", "manager"), review.getEnabledRoles());
		assertEquals("Order", review.getProcessName());
		assertEquals(Long.valueOf(Sample.ORDER_ID), review.getProcessId());
		assertEquals(2, api.getHumanTask("Order").length);
	}

	@Test
	public void taskWithFormAndSchema() {
		Task task = api.getHumanTask(Sample.ORDER_ID, "Review");
		assertEquals("Review the order", task.getFormTitle());
		assertEquals("orders", task.getFormApplication());
		assertEquals("review", task.getFormForm());
		assertEquals("Review", task.getFormTask());
		// Form type 1, with a schema whose fields map names to XML Schema types.
		assertEquals(Integer.valueOf(1), task.getFormType());
		assertEquals("orderForm", task.getSchemaDefinition().getName());
		assertEquals(Map.of("amount", "xs:decimal", "customer", "xs:string"),
				task.getSchemaDefinition().getFields());
	}

	@Test
	public void taskInstancesOfAProcessInstance() {
		TaskInstance[] taskInstances = api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID);
		assertEquals(Arrays.asList("Review@10", "Approve@10"), names(taskInstances));
		// Review is not started (status 1) and 40 percent done; Approve has no jBPM instance yet,
		// so its instance id is null and only its step id 13 identifies it.
		assertEquals(1, taskInstances[0].getStatus());
		assertEquals(40, taskInstances[0].getCompletionPercentage());
		assertNull(taskInstances[1].getTaskInstanceId());
		assertEquals(Long.valueOf(13), taskInstances[1].getTaskId());
		assertEquals(Arrays.asList("Review@10"),
				names(api.getHumanTaskInstancesForActorAndProcess(Sample.ORDER_INSTANCE_ID, "bob")));
	}

	@Test
	public void taskInstancesPooledToAnActor() {
		TaskInstance[] taskInstances = api.getHumanTaskInstancesForActor("bob");
		assertEquals(Arrays.asList("Review@10"), names(taskInstances));
		assertEquals(40, taskInstances[0].getCompletionPercentage());
	}

	@Test
	public void taskInstancesAssignedToAnActor() {
		TaskInstance[] taskInstances = api.getHumanTaskInstancesAssignedToActor("alice");
		assertEquals(Arrays.asList("Pack@11"), names(taskInstances));
		// Pack is started (status 4), assigned to alice and mapped to step 21.
		assertEquals(4, taskInstances[0].getStatus());
		assertEquals("alice", taskInstances[0].getAssignedTo());
		assertEquals(Long.valueOf(21), taskInstances[0].getTaskId());
	}

	@Test
	public void searchOpenTaskInstances() {
		// Only generated instances appear, so the placeholder Approve is left out; passing the
		// shipping instance id narrows the list to Pack.
		assertEquals(Arrays.asList("Review@10", "Pack@11"),
				names(api.getGeneratedHumanTaskInstances()));
		assertEquals(Arrays.asList("Pack@11"),
				names(api.getGeneratedHumanTaskInstances(Sample.SHIPPING_INSTANCE_ID)));
	}

	@Test
	public void everyTaskInstance() {
		// Unlike the search, this list also includes Approve, which has no jBPM instance.
		assertEquals(Arrays.asList("Review@10", "Approve@10", "Pack@11"),
				names(api.getHumanTaskInstances()));
	}

	@Test
	public void taskInstancesWithAnAttributeValue() {
		// Only Review carries priority high; a value that no instance has gives an empty array.
		assertEquals(Arrays.asList("Review@10"),
				names(api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID, "priority", "high")));
		assertEquals(0, api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID, "priority", "low").length);
	}

	@Test
	public void oneProcess() {
		assertEquals("Order", api.getProcess(Sample.ORDER_ID).getName());
		// Asking by a name that has two versions returns the id of version 10, the highest.
		assertEquals(Long.valueOf(Sample.INVOICE_10_ID), api.getProcess("Invoice").getProcessId());
	}

	@Test
	public void listProcesses() {
		// The plain listing has all four definitions; the flag and the Category filter both narrow
		// it to Order and Invoice 10.
		assertEquals(Arrays.asList("1:Order:1", "2:Shipping:1", "3:Invoice:9", "4:Invoice:10"),
				ids(api.getProcesses()));
		assertEquals(Arrays.asList("1:Order:1", "4:Invoice:10"), ids(api.getProcesses(true)));
		assertEquals(Arrays.asList("1:Order:1", "4:Invoice:10"),
				ids(api.getProcessesByFilter("Category", "sales", true)));
	}

	@Test
	public void listLatestProcesses() {
		// Only the latest version of each name is kept, so Invoice 9 drops out; the filter with
		// "SALES" still returns the two sales processes.
		assertEquals(Arrays.asList("1:Order:1", "2:Shipping:1", "4:Invoice:10"),
				ids(api.getLatestDefinitionProcesses()));
		assertEquals(Arrays.asList("1:Order:1", "4:Invoice:10"),
				ids(api.getLatestDefinitionProcesses(true)));
		assertEquals(Arrays.asList("1:Order:1", "4:Invoice:10"),
				ids(api.getLatestDefinitionProcessesByFilter("Category", "SALES", false)));
	}

	@Test
	public void processProperties() {
		Variable[] properties = api.getProcessProperties("Order");
		assertEquals(2, properties.length);
		// Properties come back in a fixed order, IsStandalone first with the string "true", and
		// the same list is reached by name and by id.
		assertEquals("IsStandalone", properties[0].getName());
		assertEquals("true", properties[0].getValue());
		assertEquals("sales", api.getProcessProperties(Sample.ORDER_ID)[1].getValue());
	}

	@Test
	public void processGraph() {
		String svg = api.getProcessGraph(Sample.ORDER_ID);
		assertTrue(svg.contains("id=\"Approve\""));
		// The definition graph holds every step but no current-step marker.
		assertFalse(svg.contains("current-step"));
	}

	@Test
	public void processInstanceGraph() {
		String svg = api.getProcessInstanceGraph(Sample.ORDER_INSTANCE_ID);
		// In the instance graph only Review, the step the order instance is at, gets the
		// current-step class.
		assertTrue(svg.contains("<rect class=\"current-step\" height=\"40\" id=\"Review\""));
		assertTrue(svg.contains("<rect height=\"40\" id=\"Approve\""));
	}

	@Test
	public void oneProcessInstance() {
		ProcessInstance processInstance = api.getProcessInstanceById(Sample.SHIPPING_INSTANCE_ID);
		assertEquals("Shipping", processInstance.getName());
		assertEquals("RUNNING", processInstance.getState());
		assertNull(processInstance.getEnd());
		assertEquals(Long.valueOf(Sample.SHIPPING_ID), processInstance.getProcess().getProcessId());
	}

	@Test
	public void listProcessInstances() {
		assertEquals(Arrays.asList(10L), ids(api.getProcessInstances(Sample.ORDER_ID)));
		assertEquals(Arrays.asList(11L), ids(api.getProcessInstances("Shipping")));
		// With no argument every instance is listed, 10 then 11.
		assertEquals(Arrays.asList(10L, 11L), ids(api.getProcessInstances()));
	}

	@Test
	public void subProcessInstances() {
		// The shipping instance 11 is a sub-process instance of order 10, and linking from 11
		// lists both.
		assertEquals(Arrays.asList(11L), ids(api.getSubProcessInstances(Sample.ORDER_INSTANCE_ID)));
	}

	@Test
	public void linkedProcessInstances() {
		assertEquals(Arrays.asList(10L, 11L),
				ids(api.getLinkedProcessInstances(Sample.SHIPPING_INSTANCE_ID)));
	}

	@Test
	public void subProcesses() {
		// Order calls Shipping, found either by id or by name.
		assertEquals(Arrays.asList("2:Shipping:1"), ids(api.getSubProcesses(Sample.ORDER_ID)));
		assertEquals(Arrays.asList("2:Shipping:1"), ids(api.getSubProcesses("Order")));
	}

	@Test
	public void subprocessTasks() {
		List<String> tasks = new ArrayList<String>();
		for (SubProcessTask task : api.getSubprocessTasks("Order")) {
			tasks.add(task.getTaskId() + ":" + task.getTaskName() + ":" + task.getSubProcessId()
					+ ":" + task.getSubProcessName());
		}
		// Sorted first so the check does not depend on the order the tasks come back in; each
		// entry is taskId:taskName:subProcessId:subProcessName.
		tasks.sort(null);
		assertEquals(Arrays.asList("14:Ship:2:Shipping", "15:Reship:2:Shipping"), tasks);
		assertEquals(2, api.getSubprocessTasks(Sample.ORDER_ID).length);
	}

	@Test
	public void outgoingValuesOfATask() {
		// Review leads on by approve or reject; Approve has no outgoing values and gives an empty
		// array, not null.
		assertArrayEquals(new String[] { "approve", "reject" },
				api.getHumanTaskOutgoingValues("Order", "Review"));
		assertArrayEquals(new String[0], api.getHumanTaskOutgoingValues(Sample.ORDER_ID, "Approve"));
	}

	@Test
	public void processInstanceStatus() {
		assertEquals("RUNNING", api.getProcessInstanceStatus(Sample.ORDER_INSTANCE_ID));
	}

	@Test
	public void taskInstanceStatus() {
		assertEquals("WAITING", api.getTaskInstanceStatus(Sample.ORDER_INSTANCE_ID, "Review"));
		long reviewId = api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID)[0].getTaskInstanceId();
		assertEquals("WAITING", api.getTaskInstanceStatus(Sample.ORDER_INSTANCE_ID, reviewId));
		// Review's status reads WAITING by name or by its jBPM instance id; Approve's status is
		// the string "null", not a null reference.
		assertEquals("null", api.getTaskInstanceStatus(Sample.ORDER_INSTANCE_ID, "Approve"));
	}

	@Test
	public void nextTaskNames() {
		assertArrayEquals(new String[] { "Review" },
				api.getNextTasksNames(Sample.ORDER_INSTANCE_ID));
	}

	@Test
	public void taskDocumentation() throws Exception {
		DataHandler documentation = api.getTaskDocumentation("Order", "Review");
		// The documentation comes back as a plain text attachment named review.txt with the
		// content shown.
		assertEquals("text/plain", documentation.getContentType());
		assertEquals("review.txt", documentation.getName());
		assertEquals("Review order", new String(documentation.getInputStream().readAllBytes()));
	}
}
