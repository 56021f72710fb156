/*
 * Checks the edge rules of QueryAPI on the shared sample: failures for unknown ids and names,
 * empty results for processes without jBPM definitions or schemas, which task instances each actor
 * sees, and each filter of the open task search. It reuses the api and the names helper of
 * QueryAPITest through static imports, so both classes query one loaded sample.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.obrinix.workflow.api.jbpm.QueryAPITest.api;
import static org.obrinix.workflow.api.jbpm.QueryAPITest.names;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.obrinix.graph.parser.SvgParser;
import org.obrinix.metadata.SchemaDefinition;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Process;
import org.obrinix.workflow.api.Task;
import org.obrinix.workflow.example.Sample;

/**
 * The rules, branches and error paths that the queries rest on, on the example's sample.
 */
public class QueryAPIRulesTest {

	@Test
	public void unknownIdsAndNamesThrow() {
		// Every lookup by an id or name that the sample lacks must end in ObrinixWorkflowException
		// rather than in null or an empty result.
		assertThrows(ObrinixWorkflowException.class, () -> api.getHumanTask(999L));
		assertThrows(ObrinixWorkflowException.class, () -> api.getHumanTask("Unknown"));
		assertThrows(ObrinixWorkflowException.class, () -> api.getProcess(999L));
		assertThrows(ObrinixWorkflowException.class, () -> api.getProcessInstanceById(999L));
		assertThrows(ObrinixWorkflowException.class, () -> api.getHumanTaskInstances(999L));
		assertThrows(ObrinixWorkflowException.class, () -> api.getLinkedProcessInstances(999L));
	}

	@Test
	public void aProcessWithNoJbpmDefinitionHasNoHumanTasks() {
		Process invoice = api.getProcess("Invoice");
		// Invoice is a metadb process with no jBPM definition behind it, so asking for its human
		// tasks gives an empty array rather than an error.
		assertEquals(0, api.getHumanTask(invoice).length);
	}

	@Test
	public void noSchemaOrAnUnknownSchemaGivesAnEmptyDefinition() {
		Task approve = api.getHumanTask(Sample.ORDER_ID, "Approve");
		// Approve has no schema, so it gets form type 0 and a definition with a fixed name and no
		// fields; Pack names a schema that yields no fields, so only its name comes through.
		assertEquals(Integer.valueOf(0), approve.getFormType());
		assertEquals("___NoIdRequired__", approve.getSchemaDefinition().getName());
		assertTrue(approve.getSchemaDefinition().getFields().isEmpty());
		Task pack = api.getHumanTask(Sample.SHIPPING_ID, "Pack");
		assertEquals("packForm", pack.getSchemaDefinition().getName());
		assertTrue(pack.getSchemaDefinition().getFields().isEmpty());
	}

	@Test
	public void malformedSchemaAndSvgThrow() {
		assertThrows(Exception.class, () -> SchemaDefinition.parseSchema("<xs:schema"));
		// An unclosed rect element makes the SVG unparsable, so building the graph must fail.
		assertThrows(Exception.class,
				() -> new SvgParser(1, "<svg><rect></svg>", null).createProcessSvgString());
	}

	@Test
	public void taskInstancesOfAnInstanceByActor() {
		// Within one instance, carol and dave see nothing, alice sees Review in order 10 and her
		// own Pack in shipping 11, bob sees nothing in 11, and root gets Pack even though it is
		// alice's.
		assertEquals(Collections.emptyList(),
				names(api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID, "carol")));
		assertEquals(Collections.emptyList(),
				names(api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID, "dave")));
		assertEquals(Arrays.asList("Review@10"),
				names(api.getHumanTaskInstances(Sample.ORDER_INSTANCE_ID, "alice")));
		assertEquals(Arrays.asList("Pack@11"),
				names(api.getHumanTaskInstances(Sample.SHIPPING_INSTANCE_ID, "alice")));
		assertEquals(Collections.emptyList(),
				names(api.getHumanTaskInstances(Sample.SHIPPING_INSTANCE_ID, "bob")));
		assertEquals(Arrays.asList("Pack@11"),
				names(api.getHumanTaskInstances(Sample.SHIPPING_INSTANCE_ID, "root")));
	}

	@Test
	public void pooledAndAssignedTaskInstancesBySuperUserAndRoles() {
		assertEquals(Arrays.asList("Review@10"), names(api.getHumanTaskInstancesForActor("alice")));
		assertEquals(Collections.emptyList(), names(api.getHumanTaskInstancesForActor("carol")));
		// root sees both open instances, and even the assigned-to query gives root the Pack
		// instance that is assigned to alice.
		assertEquals(Arrays.asList("Review@10", "Pack@11"),
				names(api.getHumanTaskInstancesForActor("root")));
		assertEquals(Collections.emptyList(),
				names(api.getHumanTaskInstancesAssignedToActor("bob")));
		assertEquals(Arrays.asList("Pack@11"),
				names(api.getHumanTaskInstancesAssignedToActor("root")));
	}

	@Test
	public void openTaskSearchFilters() {
		Date due = Sample.PACK_DUE_DATE;
		Date before = new Date(due.getTime() - 1000), after = new Date(due.getTime() + 1000);
		// Yesterday and tomorrow are 24 hours either side of now, so a window between them holds
		// both instances created when the sample loaded; one second either side of Pack's due date
		// brackets only Pack.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
		assertEquals(2, search(null, null, yesterday, tomorrow, null, null, 0, 0));
		assertEquals(0, search(null, null, tomorrow, null, null, null, 0, 0));
		assertEquals(0, search(null, null, null, yesterday, null, null, 0, 0));
		assertEquals(1, search(null, null, null, null, before, after, 0, 0));
		assertEquals(0, search(null, null, null, null, after, null, 0, 0));
		assertEquals(0, search(null, null, null, null, null, before, 0, 0));
		// State 1 keeps only the not started Review and state 4 only the started Pack; state 0, a
		// process instance id of 0 and null strings leave their filters off.
		assertEquals(Arrays.asList("Review@10"), names(api.getGeneratedHumanTaskInstances(
				null, null, null, null, null, null, 1, 0)));
		assertEquals(Arrays.asList("Pack@11"), names(api.getGeneratedHumanTaskInstances(
				null, null, null, null, null, null, 4, 0)));
		assertEquals(Arrays.asList("Pack@11"), names(api.getGeneratedHumanTaskInstances(
				"Shipping", null, null, null, null, null, 0, 0)));
		assertEquals(Arrays.asList("Review@10"), names(api.getGeneratedHumanTaskInstances(
				null, "Review", null, null, null, null, 0, Sample.ORDER_INSTANCE_ID)));
		// Review exists only in instance 10, so pairing it with the shipping instance gives no
		// match.
		assertEquals(0, search(null, "Review", null, null, null, null, 0,
				Sample.SHIPPING_INSTANCE_ID));
	}

	private static int search(String processName, String taskName, Date createFrom,
			Date createTo, Date dueDateFrom, Date dueDateTo, int state, long processInstanceId) {
		return api.getGeneratedHumanTaskInstances(processName, taskName, createFrom, createTo,
				dueDateFrom, dueDateTo, state, processInstanceId).length;
	}

	@Test
	public void aMalformedCompletionCommentCountsAsNone() {
		// The only instance assigned to alice, Pack@11, must report 0 percent.
		assertEquals(0, api.getHumanTaskInstancesAssignedToActor("alice")[0]
				.getCompletionPercentage());
	}

	@Test
	public void stepNamesRoundTrip() {
		// Building "Order/1/Review" and cutting it back must give the task name unchanged.
		assertEquals("Review", ProcessEngine.getShortTaskName(
				ProcessEngine.getStepLocalNamePart("Order", "1", "Review")));
	}
}
