/*
 * Wraps a DateFormat so that format and parse calls run one at a time under a lock on the wrapper,
 * since java.text date formats are not synchronized. Getters and setters forward to the delegate
 * without taking the lock. equals and hashCode defer to the delegate, and clone wraps a copy of
 * it.
 */
package de.syrero.rain.wear.task;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SynchronizedDateFormat extends java.text.DateFormat
{
    /**
     * Every override forwards here; the lock is the wrapper itself, so two wrappers around one
     * delegate do not exclude each other.
     */
    DateFormat delegate;


    public SynchronizedDateFormat(java.text.DateFormat delegate)
    {
        super();

        this.delegate = delegate;
    }

    /**
     * Sets the zone on the passed-in delegate itself, so the caller's instance changes as well.
     */
    public SynchronizedDateFormat(java.text.DateFormat delegate, TimeZone tz)
    {
        super();

        this.delegate = delegate;

        delegate.setTimeZone(tz);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
    {
        // Holding this wrapper's monitor makes concurrent format and parse calls through it wait
        // for each other.
        synchronized (this)
        {
            return delegate.format(date, toAppendTo, fieldPosition);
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
    public Object clone()
    {
        // The copied delegate gets its own wrapper and therefore its own lock; its time zone is
        // set again to the same value.
        return new SynchronizedDateFormat((DateFormat) delegate.clone(), delegate.getTimeZone());
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares the delegate with o, unwrapping o when it is a wrapper too.
        if (o instanceof SynchronizedDateFormat)
        {
            return delegate.equals(((SynchronizedDateFormat) o).delegate);
        }
        // A plain DateFormat counts as equal when the delegate equals it.
        return delegate.equals(o);
    }

    @Override
    public Calendar getCalendar()
    {
        return delegate.getCalendar();
    }

    @Override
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
    public Object parseObject(String string, ParsePosition position)
    {
        synchronized (this)
        {
            return delegate.parseObject(string, position);
        }
    }

    @Override
    public void setCalendar(Calendar cal)
    {
        delegate.setCalendar(cal);
    }

    @Override
    public void setLenient(boolean lenient)
    {
        delegate.setLenient(lenient);
    }

    @Override
    public void setNumberFormat(NumberFormat format)
    {
        delegate.setNumberFormat(format);
    }

    @Override
    public void setTimeZone(TimeZone timezone)
    {
        delegate.setTimeZone(timezone);
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object object)
    {
        synchronized (this)
        {
            return delegate.formatToCharacterIterator(object);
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
}
