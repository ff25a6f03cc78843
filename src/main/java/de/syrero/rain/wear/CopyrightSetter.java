package de.syrero.rain.wear;

public interface CopyrightSetter {

	public void setCopyrights(final String copyrights);

}
