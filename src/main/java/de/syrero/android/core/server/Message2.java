/*
 * Message carried in a Result, holding a title and text plus an optional action, subtitle, or
 * subtitle with error.
 */
package de.syrero.android.core.server;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Message2 {
	public String title;
	public String text;
	public String subtitle;
	public Runnable action;
	public Exception error;

	/**
	 * Leaves subtitle and error null; describeResult prints an action only as the word action.
	 */
	public Message2(@NonNull String title, @NonNull String text, @Nullable Runnable action) {
		this.title = title;
		this.text = text;
		this.action = action;
	}

	public Message2(@NonNull String title, @NonNull String text, @NonNull String subtitle) {
		this.title = title;
		this.text = text;
		this.subtitle = subtitle;
	}

	public Message2(@NonNull String title, @NonNull String text, @NonNull String subtitle, Exception error) {
		this.title = title;
		this.text = text;
		this.subtitle = subtitle;
		this.error = error;
	}
}
