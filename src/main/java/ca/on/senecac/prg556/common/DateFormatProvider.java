package ca.on.senecac.prg556.common;

import java.text.DateFormat;

/**
 * Provides a means for other classes to set
 * the pattern for java.text.DateFormat
 *
 * @see java.text.DateFormat
 */
public interface DateFormatProvider {

	/**
	 * Returns a DateFormat object configured with a
	 * pattern that can be reused for the lifetime of
	 * that pattern.
	 */
	public DateFormat getDateFormat();
}
