/*
 * Per-thread user ID: setURLParameters binds it to the calling thread only, getUserId reads it
 * there, and clear removes it so a reused thread starts with null.
 */
package de.lanritro.integration.urlhandlers.xstore;

/**
 * The repository (user) that xstore: URLs opened on the current thread refer to.
 */
public final class X4RepositoryConnectionParameters {

	private static final ThreadLocal<String> user = new ThreadLocal<>();

	private X4RepositoryConnectionParameters() {
	}

	public static void setURLParameters(String userId) {
		user.set(userId);
	}

	/**
	 * @return the repository set for this thread, or null
	 */
	public static String getUserId() {
		return user.get();
	}

	public static void clear() {
		user.remove();
	}
}
