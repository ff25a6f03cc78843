/*
 * Outcome of a check: a success flag plus messages, which may be null.
 */
package de.syrero.android.core.server;

import java.util.List;

public class Result {
	public boolean success;
	public List<Message2> messages;

	public Result(boolean success, List<Message2> messages) {
		this.success = success;
		this.messages = messages;
	}
}
