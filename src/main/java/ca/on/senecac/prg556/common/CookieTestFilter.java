package ca.on.senecac.prg556.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Detects cookie support by sending a new session through a test URI and then back to the URI that
 * was first requested.
 */
public class CookieTestFilter implements Filter {
	
	/**
	 * Contains the root-relative path to
	 * the URI used for cookie test redirect. 
	 */
	private String uriCookieTest;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		String uriCookieTest = getUriCookieTest();
		/*
		If the cookieTest context parameter has no
		properly set root-relative URI parameter,
		then cookie test is not invoked.
		 */
		if ( StringHelper.isNotNullOrEmpty(uriCookieTest) ) {
			// Type-safe access to servlet request and session
			HttpServletRequest request = (HttpServletRequest) req;
			// getSession creates a session when none exists. isNew is therefore true on a first
			// visit and on every request from a client that never returns the session cookie.
			HttpSession session = request.getSession();
			
			String uri = request.getRequestURI();
			String contextPath = request.getContextPath();

			// Reaching the test page with a session that is still new means the cookie set before
			// the redirect was not sent back.
			if ( uri.equals(contextPath + uriCookieTest) ) {
				// Assume that a new session indicates no cookies support
				if ( session.isNew() ) {
					throw new NoCookieException("Browser cookie support required");
				}
				// Passes through the cookie page, back to the saved address or, when none is saved, to
				// the context root
				String uriPush = (String) session.getAttribute("uri-push");
				session.removeAttribute("uri-push");
				((HttpServletResponse) resp).sendRedirect(uriPush != null ? uriPush : contextPath + "/");
				return;
			}
			// Any other URI starts the test while the session is new, keeping the original address
			// in the session for the return trip.
			if ( session.isNew() ) {
				// Redirect-stops the cookie-less request here
				String queryString = request.getQueryString();
				String uriPush;
				// save off the query string before redirecting to cookie page
				if ( StringHelper.isNullOrEmpty(queryString) ) {
					// getRequestURI already includes the context path, so the saved value can be
					// redirected to directly.
					uriPush = request.getRequestURI();
				}
				else {
					uriPush = request.getRequestURI() + "?" + queryString;
				}
				session.setAttribute("uri-push", uriPush);
				((HttpServletResponse) resp).sendRedirect(contextPath + uriCookieTest);
				return;
			}
		}
		// With no test URI configured, every request passes straight through.
		chain.doFilter(req, resp);

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		// Syntactically ensures that the value has leading slash
		uriCookieTest = StringHelper.stringPrefix(fConfig.getInitParameter("cookie-test"), "/");
	}

	/**
	 * Synchronized method call to get uriCookieTest
	 * 
	 * @return Returns the root-relative URI to test for cookies
	 */
	private synchronized String getUriCookieTest() {
		return uriCookieTest;
	}
}
