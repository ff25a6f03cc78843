package de.syrero.android.core.util;

/**
 * An int value with a flag that can only be set, never cleared.
 */
public class FlaggedInt {
    private boolean flag;
    private int value;

    public FlaggedInt(int value) {
        this.value = value;
    }

    public void setFlag() {
        this.flag = true;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getValue() {
        return value;
    }

    /**
     * Equality compares only the value and ignores the flag, and it matches a boxed Integer too.
     * hashCode returns the value, so it stays consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FlaggedInt) {
            return ((FlaggedInt)o).value == this.value;
        } else if (o instanceof Integer) {
            return ((Integer)o).intValue() == this.value;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
