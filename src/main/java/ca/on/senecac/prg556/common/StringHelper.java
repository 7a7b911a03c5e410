package ca.on.senecac.prg556.common;

public class StringHelper {
	/**
	 * Tests a string for a <b>null</b> reference or no characters.
	 * 
	 * @param value
	 * @return Returns true if the value is null or empty.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Tests a string for at least one character.
	 * 
	 * @param value
	 * @return Returns true if the value is neither null nor empty.
	 */
	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	/**
	 * Puts the prefix in front of the value unless the value already
	 * starts with it.
	 * 
	 * @param value
	 * @param prefix
	 * @return Returns the prefixed value; a null or empty value is returned as it is.
	 */
	public static String stringPrefix(String value, String prefix) {
		if ( isNullOrEmpty(value) || value.startsWith(prefix) ) {
			return value;
		}
		return prefix + value;
	}

	/**
	 * Removes the trim text from the end of the value.
	 * 
	 * @param value
	 * @param trim
	 * @return Returns the value without the trim text at its end.
	 */
	public static String rightTrim(String value, String trim) {
		if ( value.endsWith(trim) ) {
			return value.substring(0, value.length() - trim.length());
		}
		return value;
	}
}
