/*
 * Makes a single DateFormat usable from several threads by wrapping it and delegating every call
 * to it. Formatting and parsing run inside a lock on the wrapper instance, so only one such call
 * at a time reaches the wrapped format through this wrapper. Getters and setters for the calendar,
 * number format, leniency and time zone pass straight through without taking the lock.
 */
package de.syrero.rain.wear.util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SynchronizedDateFormat extends DateFormat {
	private static final long serialVersionUID = -3866104406268511643L;

	/**
	 * The wrapped format that does all the real work; the wrapper's lock only covers calls made
	 * through the wrapper, not direct calls on this object.
	 */
	DateFormat parent;

	public SynchronizedDateFormat(final DateFormat parent) {
		this.parent = parent;
	}

	/**
	 * The zone is set on the given instance itself, so the caller's format changes too.
	 */
	public SynchronizedDateFormat(final DateFormat parent, final TimeZone zone) {
		this.parent = parent;
		parent.setTimeZone(zone);
	}

	@Override
	public Object clone() {
		// The copy gets its own cloned parent and therefore its own lock, and it carries over the
		// current time zone.
		return new SynchronizedDateFormat((DateFormat) parent.clone(), parent.getTimeZone());
	}

	@Override
	public boolean equals(final Object object) {
		// Compares the parent against the argument, unwrapping it when it is a wrapper too.
		if (object instanceof SynchronizedDateFormat) {
			return parent.equals(((SynchronizedDateFormat) object).parent);
		}
		return parent.equals(object);
	}

	@Override
	public StringBuffer format(final Date date, final StringBuffer buffer, final FieldPosition position) {
		// Locking on this serializes format and parse calls across threads that share this
		// wrapper.
		synchronized (this) {
			return parent.format(date, buffer, position);
		}
	}

	@Override
	public AttributedCharacterIterator formatToCharacterIterator(final Object object) {
		synchronized (this) {
			return parent.formatToCharacterIterator(object);
		}
	}

	@Override
	public Calendar getCalendar() {
		// Accessors and setters delegate without locking.
		return parent.getCalendar();
	}

	@Override
	public NumberFormat getNumberFormat() {
		return parent.getNumberFormat();
	}

	@Override
	public TimeZone getTimeZone() {
		return parent.getTimeZone();
	}

	@Override
	public int hashCode() {
		// Uses the parent's hash so a wrapper and its parent hash alike, matching how equals
		// unwraps.
		return parent.hashCode();
	}

	@Override
	public boolean isLenient() {
		return parent.isLenient();
	}

	@Override
	public Date parse(final String string) throws ParseException {
		synchronized (this) {
			return parent.parse(string);
		}
	}

	@Override
	public Date parse(final String string, final ParsePosition position) {
		synchronized (this) {
			return parent.parse(string, position);
		}
	}

	@Override
	public Object parseObject(final String string) throws ParseException {
		synchronized (this) {
			return parent.parseObject(string);
		}
	}

	@Override
	public Object parseObject(final String string, final ParsePosition position) {
		synchronized (this) {
			return parent.parseObject(string, position);
		}
	}

	@Override
	public void setCalendar(final Calendar calendar) {
		parent.setCalendar(calendar);

	}

	@Override
	public void setLenient(final boolean value) {
		parent.setLenient(value);

	}

	@Override
	public void setNumberFormat(final NumberFormat format) {
		parent.setNumberFormat(format);

	}

	@Override
	public void setTimeZone(final TimeZone value) {
		parent.setTimeZone(value);

	}
}
