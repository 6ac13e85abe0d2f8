/*
 * Stores the current Subject and user name in two separate inheritable thread locals, so threads
 * started afterwards see the values set at the time they were created. The setters are independent
 * of each other, and clearSubject removes both for the calling thread only.
 */
package de.lanritro.integration.starter;

import de.lanritro.Copyright;

import javax.security.auth.Subject;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SubjectHolder
{

	private static InheritableThreadLocal< Subject > subjectThreadLocal = new InheritableThreadLocal<>();
	private static InheritableThreadLocal< String > username = new InheritableThreadLocal<>();

	public static Subject getSubject()
	{
		return subjectThreadLocal.get();
	}

	public static void setSubject(final Subject pSubject)
	{
		subjectThreadLocal.set(pSubject);
	}

	public static String getUsername()
	{
		return username.get();
	}

	public static void setUsername(final String pUser)
	{
		username.set(pUser);
	}

	public static void clearSubject()
	{
		subjectThreadLocal.remove();
		username.remove();
	}
}
