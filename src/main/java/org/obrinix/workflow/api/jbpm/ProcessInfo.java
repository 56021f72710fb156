/*
 * Lists the current task names of a process instance from the metadb, using a session that the
 * caller owns; this class neither opens, commits nor closes that session.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.TransitionInstance;

/**
 * What SvgParser asks of the metadb, on the caller's session.
 */
public class ProcessInfo {
	private Session aSession = null;

	public ProcessInfo(Session aSession) {
		this.aSession = aSession;
	}

	/**
	 * The task names of the steps that the instance is at: the targets of its active transition
	 * instances.
	 */
	public List<String> getCurrentTaskNames(long processInstanceId) {
		List<String> names = new ArrayList<String>();
		for (TransitionInstance transitionInstance : AuditDBUtils
				.getTransitionInstancesActiveJbpm(aSession, processInstanceId)) {
			// Each target step name is cut to the part after its last separator, so
			// "Order/1/Review" gives "Review"; duplicates are kept, in the order returned.
			names.add(ProcessEngine.getShortTaskName(
					transitionInstance.getStepByIdStepTarget().getName()));
		}
		return names;
	}
}
