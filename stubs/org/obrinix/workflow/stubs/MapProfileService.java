package org.obrinix.workflow.stubs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.obrinix.workflow.api.IProfileService;

/**
 * STAND-IN for the user directory, which is outside this library: the roles of each user, from a
 * map. It serves the tests and the example; a caller hands the engine its own directory.
 */
public class MapProfileService implements IProfileService {
	private Map<String, List<String>> rolesByUser;

	public MapProfileService(Map<String, List<String>> rolesByUser) {
		this.rolesByUser = rolesByUser;
	}

	/**
	 * The user's roles; none for an unknown user.
	 */
	public List<String> getUserRoles(String actorId) {
		return rolesByUser.getOrDefault(actorId, Collections.<String>emptyList());
	}
}
