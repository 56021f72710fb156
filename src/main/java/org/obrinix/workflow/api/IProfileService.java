/*
 * Maps an actor id to its role names; Sample hands a map-backed one to ProcessEngine.
 */
package org.obrinix.workflow.api;

import java.util.List;

/**
 * The user directory: the roles that an actor holds. It lives outside this library, and the caller
 * hands one to the engine.
 */
public interface IProfileService {
	List<String> getUserRoles(String actorId);
}
