package ca.on.senecac.prg556.common;

import javax.servlet.ServletException;

/**
 * Provides custom exception to be thrown on
 * detection of absence of cookie support for
 * the current user agent.
 *
 */
public class NoCookieException extends ServletException {

	/**
	 * Extending ServletException lets filters throw this from doFilter without wrapping it.
	 * ServletException is serializable, so this class declares a fixed version id.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a no cookie exception without a message.
	 */
	public NoCookieException() {
	}

	/**
	 * Creates a no cookie exception with a custom exception message.
	 * 
	 * @param message
	 */
	public NoCookieException(String message) {
		super(message);
	}

	/**
	 * Creates a no cookie exception using the root exception
	 * @param rootCause
	 */
	public NoCookieException(Throwable rootCause) {
		super(rootCause);
	}

	/**Creates a no cookie exception
	 * @param message
	 * @param rootCause
	 */
	public NoCookieException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
}
