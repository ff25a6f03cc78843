/*
 * Wraps another DateFormat and forwards every call to it. Formatting and parsing are synchronized
 * on the wrapper, so threads sharing one wrapper use the delegate one at a time, as DateFormat
 * itself is not thread-safe. Getters and setters forward without locking, and equals and hashCode
 * come from the delegate.
 */
package de.syrero.rain.core.util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DelegatingDateFormat extends DateFormat
{
    /**
     * All formatting, parsing and settings live in this delegate; the wrapper's own DateFormat
     * fields are never set.
     */
    DateFormat delegate;

    public DelegatingDateFormat(final DateFormat delegate)
    {
        super();

        this.delegate = delegate;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public DelegatingDateFormat(final DateFormat delegate, final TimeZone timeZone)
    {
        super();

        this.delegate = delegate;

        // Sets the zone on the given delegate itself, so other holders of that DateFormat see the
        // change too.
        delegate.setTimeZone(timeZone);
    }

    @Override
    public Object clone()
    {
        // The clone gets its own copy of the delegate and keeps the same time zone.
        return new DelegatingDateFormat((DateFormat) delegate.clone(), delegate.getTimeZone());
    }

    @Override
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(final Object other)
    {
        // Compares the delegates when the argument is also a wrapper, otherwise compares the
        // delegate against the argument as is.
        if (other instanceof DelegatingDateFormat)
        {
            return delegate.equals(((DelegatingDateFormat) other).delegate);
        }
        return delegate.equals(other);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer sb, FieldPosition pos)
    {
        // Synchronized on the wrapper, so concurrent calls through one wrapper do not share the
        // delegate's internal calendar at the same time.
        synchronized (this)
        {
            return delegate.format(date, sb, pos);
        }
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(final Object obj)
    {
        // Synchronized like format and parse.
        synchronized (this)
        {
            return delegate.formatToCharacterIterator(obj);
        }
    }

    @Override
    public Calendar getCalendar()
    {
        return delegate.getCalendar();
    }

    @Override
    @SuppressWarnings({"UnusedDeclaration"})
    public NumberFormat getNumberFormat()
    {
        return delegate.getNumberFormat();
    }

    @Override
    public TimeZone getTimeZone()
    {
        return delegate.getTimeZone();
    }

    @Override
    public int hashCode()
    {
        // Hashes the delegate to match equals, which compares delegates.
        return delegate.hashCode();
    }

    @Override
    public boolean isLenient()
    {
        return delegate.isLenient();
    }

    @Override
    public Date parse(String string) throws ParseException
    {
        synchronized (this)
        {
            return delegate.parse(string);
        }
    }

    @Override
    public Date parse(String string, ParsePosition position)
    {
        synchronized (this)
        {
            return delegate.parse(string, position);
        }
    }

    @Override
    public Object parseObject(String string) throws ParseException
    {
        synchronized (this)
        {
            return delegate.parseObject(string);
        }
    }

    @Override
    public Object parseObject(String string, ParsePosition position)
    {
        synchronized (this)
        {
            return delegate.parseObject(string, position);
        }
    }

    @Override
    public void setCalendar(final Calendar cal)
    {
        delegate.setCalendar(cal);
    }

    @Override
    public void setLenient(boolean lenient)
    {
        delegate.setLenient(lenient);
    }

    @Override
    public void setNumberFormat(final NumberFormat format)
    {
        delegate.setNumberFormat(format);
    }

    @Override
    public void setTimeZone(TimeZone zone)
    {
        delegate.setTimeZone(zone);
    }
}
