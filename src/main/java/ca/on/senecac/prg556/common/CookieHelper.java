package ca.on.senecac.prg556.common;

import javax.servlet.http.Cookie;

public class CookieHelper {
	/**
	 * Finds a cookie by its exact name.
	 * 
	 * @param name
	 * @param cookies
	 * @return Returns a Cookie, if found, else a <b>null</b> reference.
	 */
	public static Cookie findCookie(String name, Cookie[] cookies) {
		// Null or empty input, or no match, gives null. Names are compared exactly, including
		// case.
		if ( cookies == null || name == null || name.length() == 0 ) {
			return null;
		}
		for ( Cookie cookie: cookies ) {
			if ( name.equals(cookie.getName()) ) {
				return cookie;
			}
		}
		return null;
	}
	
	/**
	 * Sets the age for Cookie
	 * 
	 * @param cookie
	 * 
	 * @param seconds
	 */
	public static void ageCookie(Cookie cookie, String seconds) {
		try {
			// Text that is null or not an integer leaves the cookie's max age unchanged.
			cookie.setMaxAge(Integer.parseInt(seconds));
		}
		catch ( NumberFormatException nfe ) { 
			// string seconds was not set numerically
		}
	}
}
