/*
 * Builds the single QueryAPI shared by the example and the tests. load creates a ProcessEngine
 * from the jBPM configuration, a Hibernate SessionFactory for the metadb and a fixed map of actor
 * roles, then loadRows fills both stores before the QueryAPI is made. jBPM assigns its own ids
 * when instances are saved, so the metadb instance rows are inserted without them and patched
 * afterwards; the metadb ids are fixed and exposed as constants. load is synchronized and caches
 * its result, so once it succeeds later calls reuse the same object and the rows are not written
 * again.
 */
package org.obrinix.workflow.example;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.api.jbpm.QueryAPI;
import org.obrinix.workflow.stubs.MapProfileService;

/**
 * The sample that the example and the tests run on, loaded once per JVM into the in-memory
 * databases of the shipped settings: the jBPM processes Order (tasks Review and Approve) and
 * Shipping (task Pack), their metadb rows, and one started instance of each. The Order instance is
 * at Review, pooled to clerk and manager; the Shipping instance, a child of the Order instance in
 * the same pool, is at Pack, started by alice. The metadb also holds Invoice, versions 9 and 10,
 * of another technology.
 */
public class Sample {
	/**
	 * Passed to ProcessEngine as its super-user role and given to one sample user in the profile
	 * map.
	 */
	public static final String SUPER_USER_ROLE = "admin";
	/**
	 * Equal to the first column of the OBX_PROCESS rows in METADB_SQL; the two Invoice rows have
	 * technology 1, while Order and Shipping have 6.
	 */
	public static final long ORDER_ID = 1, SHIPPING_ID = 2, INVOICE_9_ID = 3, INVOICE_10_ID = 4;
	/**
	 * Metadb instance ids, matching the OBX_PROCESS_INSTANCE rows; the jBPM instance ids differ
	 * and are written into those rows by setJbpmInstance.
	 */
	public static final long ORDER_INSTANCE_ID = 10, SHIPPING_INSTANCE_ID = 11;
	/**
	 * Set as the Pack task's due date; a fixed millisecond value, so results can be compared with
	 * this constant.
	 */
	public static final Date PACK_DUE_DATE = new Date(1800000000000L);

	/**
	 * Signalling the start state moves the token to Review, which creates the only task instance
	 * of a new Order instance; Approve is reached only after Review's transition is taken.
	 */
	private static final String ORDER_JPDL = """
			<process-definition name="Order">
				<start-state name="start"><transition to="Review" /></start-state>
				<task-node name="Review">
					<task name="Review"><assignment pooled-actors="clerk,manager" /></task>
					<transition to="Approve" />
				</task-node>
				<task-node name="Approve">
					<task name="Approve"><assignment pooled-actors="manager" /></task>
					<transition to="end" />
				</task-node>
				<end-state name="end" />
			</process-definition>""";

	/**
	 * One task node between start and end, so a started Shipping instance has exactly one task
	 * instance, Pack.
	 */
	private static final String SHIPPING_JPDL = """
			<process-definition name="Shipping">
				<start-state name="start"><transition to="Pack" /></start-state>
				<task-node name="Pack">
					<task name="Pack"><assignment pooled-actors="clerk" /></task>
					<transition to="end" />
				</task-node>
				<end-state name="end" />
			</process-definition>""";

	/** The metadb rows; the jBPM ids of the two instances are set after. */
	private static final String METADB_SQL = """
			insert into OBX_PROCESS values (1, 'Order', '1', 6);
			insert into OBX_PROCESS values (2, 'Shipping', '1', 6);
			insert into OBX_PROCESS values (3, 'Invoice', '9', 1);
			insert into OBX_PROCESS values (4, 'Invoice', '10', 1);
			insert into OBX_STEP values (11, 1, 'Order/1/Review', '526576696577206f72646572', 'text/plain', 'review.txt');
			insert into OBX_STEP values (12, 1, 'Order/1/Decide', null, null, null);
			insert into OBX_STEP values (13, 1, 'Order/1/Approve', null, null, null);
			insert into OBX_STEP values (14, 1, 'Order/1/Ship', null, null, null);
			insert into OBX_STEP values (15, 1, 'Order/1/Reship', null, null, null);
			insert into OBX_STEP values (21, 2, 'Shipping/1/Pack', null, null, null);
			insert into OBX_TRANSITION values (1, 11, 12);
			insert into OBX_TRANSITION values (2, 12, 13);
			insert into OBX_PROPERTY values (1, 'IsStandalone', 'true', null, 1);
			insert into OBX_PROPERTY values (2, 'Category', 'sales', null, 1);
			insert into OBX_PROPERTY values (3, 'IsStandalone', 'false', null, 2);
			insert into OBX_PROPERTY values (4, 'Category', 'Sales', null, 4);
			insert into OBX_PROPERTY values (5, 'IsStandalone', 'TRUE', null, 4);
			insert into OBX_PROPERTY values (6, 'Category', 'sales', null, 3);
			insert into OBX_PROPERTY values (11, 'im.servicebindingname', 'HumanTask', 11, null);
			insert into OBX_PROPERTY values (12, 'FormId', 'orderForm', 11, null);
			insert into OBX_PROPERTY values (13, 'FormType', 'Dynamic', 11, null);
			insert into OBX_PROPERTY values (14, 'FormTitle', 'Review the order', 11, null);
			insert into OBX_PROPERTY values (15, 'FormApplication', 'orders', 11, null);
			insert into OBX_PROPERTY values (16, 'FormForm', 'review', 11, null);
			insert into OBX_PROPERTY values (17, 'FormTask', 'Review', 11, null);
			insert into OBX_PROPERTY values (18, 'TaskAttributes.1.name', 'priority', 11, null);
			insert into OBX_PROPERTY values (19, 'TaskAttributes.1.value', 'high', 11, null);
			insert into OBX_PROPERTY values (20, 'TaskAttributes.10.name', 'size', 11, null);
			insert into OBX_PROPERTY values (24, 'TaskAttributes.10.value', 'small', 11, null);
			insert into OBX_PROPERTY values (21, 'im.servicebindingname', 'Decision', 12, null);
			insert into OBX_PROPERTY values (22, 'OutGoingValue1', 'approve', 12, null);
			insert into OBX_PROPERTY values (23, 'OutGoingValue2', 'reject', 12, null);
			insert into OBX_PROPERTY values (31, 'im.servicebindingname', 'HumanTask', 13, null);
			insert into OBX_PROPERTY values (32, 'FormId', '___NoIdRequired__', 13, null);
			insert into OBX_PROPERTY values (33, 'FormType', 'NoForm', 13, null);
			insert into OBX_PROPERTY values (41, 'FormId', 'packForm', 21, null);
			insert into OBX_SCHEMA_METADATA values (1, 'orderForm', '<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="amount" type="xs:decimal" /><xs:element name="customer" type="xs:string" /></xs:schema>');
			insert into OBX_PROCESS_DIAGRAM values (1, 1, '<svg xmlns="http://www.w3.org/2000/svg"><rect id="Review" x="10" y="10" width="80" height="40" /><rect id="Approve" x="120" y="10" width="80" height="40" /></svg>');
			insert into OBX_POOL_INSTANCE values (1);
			insert into OBX_PROCESS_INSTANCE values (10, 1, '2026-01-05 09:00:00', null, 'RUNNING', null, null, 1);
			insert into OBX_PROCESS_INSTANCE values (11, 2, '2026-01-05 10:00:00', null, 'RUNNING', null, 10, 1);
			insert into OBX_SUB_PROCESS values (1, 1, 14, 2);
			insert into OBX_SUB_PROCESS values (2, 1, 15, 2);
			insert into OBX_TRANSITION_INSTANCE values (1, 10, 11, true);
			insert into OBX_TRANSITION_INSTANCE values (2, 10, 12, false)""";

	/**
	 * Null until the first load succeeds; read and written only inside the synchronized load.
	 */
	private static QueryAPI queryAPI = null;

	/**
	 * A QueryAPI on a ProcessEngine over the shipped settings, with the sample loaded. Users: alice
	 * (clerk), bob (manager), root (admin, the super user),
	 * carol (no role) and dave (driver, a role that no task is pooled to).
	 */
	public static synchronized QueryAPI load() {
		// If loadRows throws, the field stays null and the exception reaches the caller.
		if (queryAPI == null) {
			// The default jBPM configuration from the classpath; the same object goes to the
			// engine, to loadRows and to QueryAPI, so all of them share one set of jBPM tables.
			JbpmConfiguration jbpmConfiguration = JbpmConfiguration.getInstance();
			// Hibernate settings for the metadb come from metadb.cfg.xml on the classpath.
			SessionFactory metadb = new Configuration().configure("metadb.cfg.xml")
					.buildSessionFactory();
			// One user maps to an empty list rather than being absent, so it is a known actor with
			// no roles; the last argument names the role that counts as super user.
			ProcessEngine engine = new ProcessEngine(jbpmConfiguration, metadb,
					new MapProfileService(Map.of("alice", List.of("clerk"), "bob",
							List.of("manager"), "root", List.of(SUPER_USER_ROLE), "carol",
							List.<String>of(), "dave", List.of("driver"))), SUPER_USER_ROLE);
			// Rows go in before the QueryAPI exists, so no query through it can see a half-filled
			// sample.
			loadRows(jbpmConfiguration, metadb);
			queryAPI = new QueryAPI(jbpmConfiguration, engine);
		}
		return queryAPI;
	}

	private static void loadRows(JbpmConfiguration jbpmConfiguration, SessionFactory metadb) {
		// Both resources close in the finally block even when a step fails; the metadb rows are
		// committed explicitly below, and jBPM's own work ends when its context closes.
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		Session session = metadb.openSession();
		try {
			// Both definitions are deployed before any instance starts, because newProcessInstance
			// looks them up by name.
			jbpmContext.deployProcessDefinition(ProcessDefinition.parseXmlString(ORDER_JPDL));
			jbpmContext.deployProcessDefinition(ProcessDefinition.parseXmlString(SHIPPING_JPDL));
			ProcessInstance order = start(jbpmContext, "Order");
			// Review's task instance gets a comment of the form COMPLETION_PERCENTAGE#<n>; Pack's
			// comment below has an extra '#x' field after the number.
			firstTask(order).addComment("COMPLETION_PERCENTAGE#40");
			// Status variables are stored on the Order instance only, under names that
			// ProcessEngine builds from the metadb instance id and from the process and task
			// names.
			order.getContextInstance().setVariable(
					ProcessEngine.getProcessInstanceStatusVariableName(ORDER_INSTANCE_ID), "RUNNING");
			order.getContextInstance().setVariable(
					ProcessEngine.getTaskInstanceStatusVariableName("Order", "Review"), "WAITING");
			// Started on its own in jBPM; its link to the Order instance as parent and pool member
			// exists only in its metadb row.
			ProcessInstance shipping = start(jbpmContext, "Shipping");
			TaskInstance pack = firstTask(shipping);
			pack.addComment("COMPLETION_PERCENTAGE#75#x");
			// Besides the pool of its definition, Pack is given straight to one actor, and start
			// marks it as started.
			pack.setActorId("alice");
			pack.setDueDate(PACK_DUE_DATE);
			pack.start();

			session.beginTransaction();
			// Text blocks turn every line break into "\n", so splitting on ";\n" yields one
			// statement per piece whatever the source file's line endings; the last statement has
			// no semicolon, and a value holding a semicolon followed by a line break would be cut
			// in two. The transition-instance rows leave Order instance 10 with its only active
			// transition into step 11, Order/1/Review.
			for (String statement : METADB_SQL.split(";\n")) {
				session.createSQLQuery(statement).executeUpdate();
			}
			// The jBPM ids exist only after start has saved the instances, so the instance rows
			// were inserted with a null jBPM id and are patched here, in the same transaction.
			setJbpmInstance(session, ORDER_INSTANCE_ID, order.getId());
			setJbpmInstance(session, SHIPPING_INSTANCE_ID, shipping.getId());
			session.getTransaction().commit();
		} finally {
			session.close();
			jbpmContext.close();
		}
	}

	/**
	 * signal takes the start state's single transition, so the instance stops at its first task
	 * node with a task instance created; save makes jBPM persist it and give it an id.
	 */
	private static ProcessInstance start(JbpmContext jbpmContext, String processName) {
		ProcessInstance processInstance = jbpmContext.newProcessInstance(processName);
		processInstance.signal();
		jbpmContext.save(processInstance);
		return processInstance;
	}

	/**
	 * Each sample instance has exactly one task instance when this runs, so the set's iteration
	 * order does not matter; an empty set would throw NoSuchElementException.
	 */
	private static TaskInstance firstTask(ProcessInstance processInstance) {
		return (TaskInstance) processInstance.getTaskMgmtInstance().getTaskInstances().iterator()
				.next();
	}

	/**
	 * Matches the row by metadb instance id and overwrites its jBPM instance id.
	 */
	private static void setJbpmInstance(Session session, long processInstanceId, long jbpmId) {
		session.createSQLQuery("update OBX_PROCESS_INSTANCE set ID_JBPM_PROCESS_INSTANCE = :jbpmId"
				+ " where ID = :id").setLong("jbpmId", jbpmId).setLong("id", processInstanceId)
				.executeUpdate();
	}
}
