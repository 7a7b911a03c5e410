package ca.on.senecac.prg556.common;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a common interface to implement
 * the control in MVC pattern.
 *
 */
public interface Control {

	/**
	 * A doLogic method must process POST and GET methods
	 * of HTTP to fit MVC pattern.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public abstract String doLogic(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

}
