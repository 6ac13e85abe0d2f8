/*
 * Checked exception that carries only a message; it has no constructor for a cause.
 */
package de.lanritro.integration.adapter.jms;

/**
 * No message arrived within the timeout of a receive, or listing the messages of a queue took
 * longer than the timeout.
 */
public class TimeoutExceededException extends Exception {

	private static final long serialVersionUID = 3197766312908914620L;

	public TimeoutExceededException(String msg) {
		super(msg);
	}
}
