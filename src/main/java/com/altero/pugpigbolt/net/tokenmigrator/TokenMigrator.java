package com.altero.pugpigbolt.net.tokenmigrator;

import com.altero.pugpig.net.auth.PugpigAuthorisation;

/**
 * Moves auth tokens over from a previous app or SDK. Implementations live in
 * com.altero.pugpigbolt.net.custom, are named in BoltConfig.customModules and need a public
 * no-argument constructor.
 */
public interface TokenMigrator
{
	// Runs before the authorisation stored under authKey is initialised.
	void migrateIfNeeded(String authKey);

	// Runs after it, and may sign the user in with migrated credentials.
	void signInIfPossible(PugpigAuthorisation authorisation);
}
