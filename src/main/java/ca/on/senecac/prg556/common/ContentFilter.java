/*
 * Forwards a request to a configured directory when its URI ends in a mapped extension, and
 * otherwise passes it down the chain unchanged. init copies every filter init parameter into the
 * extension-to-path table, and doFilter consults that table through getRelocationPath.
 */
package ca.on.senecac.prg556.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ContentFilter implements Filter {
	
	/**
	 * Keys are init parameter names as written, but lookups use lowercased extensions, so only
	 * lowercase keys can ever match.
	 */
	private Properties extensions = new Properties();

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		
		String uri = request.getRequestURI();
		uri = getRelocationPath(uri);
		if ( uri != null ) {
			RequestDispatcher disp = req.getRequestDispatcher(uri);
			// After forwarding, the rest of the chain is skipped for this request.
			disp.forward(req, resp);
		}
		else {
            chain.doFilter(req, resp);
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		Enumeration<String> extNames = fConfig.getInitParameterNames();
		String extName;
		while ( extNames.hasMoreElements()) {
			extName = extNames.nextElement();
			extensions.put(extName, fConfig.getInitParameter(extName));
		}
	}
	
	/**
	 * Looks to the Properties for a URI path
	 * representative of the contents for the 
	 * passed in URI string.  If no such path 
	 * exists, then a <b>null</b> reference is 
	 * returned.
	 * 
	 * @param uri
	 * @return
	 */
	private synchronized String getRelocationPath(String uri) {
		String extName;
		String relocationPath;
		if ( uri.lastIndexOf(".")  >= 0 ) {
			// For "/app/img/Logo.PNG" the key is "png", and the result is the trimmed mapped path
			// plus "/Logo.PNG", keeping the file name's original case; a dot only in a directory,
			// as in "/a.b/c", yields the key "b/c".
			extName = uri.substring(uri.lastIndexOf(".") + 1).toLowerCase();
			relocationPath = extensions.getProperty(extName);
			if ( relocationPath != null ) {
				return StringHelper.rightTrim(relocationPath, "/") + uri.substring(uri.lastIndexOf("/"));
			}
			else {
				return null;
			}
		}
		return null;
	}

}
