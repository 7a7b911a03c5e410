package ca.on.senecac.prg556.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Implements a servlet filter that changes the
 * mime-type and encoding of the document returned
 * to the user agent from <i>text/html</i> and
 * <i>ISO-8859-1</i> to <i>application/xhtml+xml</i>
 * and <i>UTF-8</i>.
 * <p>
 * Configuration is as follows:<br />
 * <code><i>filter</i>
 * <filter-name>content-type-filter</filter-name>
 *
 
    <filter>
      <filter-name>content-type-filter</filter-name>
      <filter-class>ca.on.senecac.prg556.common.ContentTypeFilter</filter-class>
      <init-param>
        <param-name>buffer-size</param-name>
        <param-value><i>32768</i></param-value>
        <description>
          <i>Optional buffer size in bytes.  Default is 32 Kb</i>.
        </description>
      </init-param>
    </filter>

    <filter-mapping>
    	<filter-name>content-type-filter</filter-name>
    	<url-pattern>*.jsp</url-pattern>
    </filter-mapping>

 
 */
public class ContentTypeFilter implements Filter {
	
	/**
	 * This value is used to determine the size of the buffer that
	 * is held server side.  Smaller values mean less memory is
	 * required to serve the web page.
	 */
	private int bufferSize = 32 * 1024; //Default buffer is 32 KB
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		// Does Nothing
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// Framework needed for type safe access
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		
		String contentType = null;
		String charSet = null;
		
		// Types are tried in preference order. Each call gets a fresh header enumeration because
		// acceptsType consumes the one it is given.
		contentType = acceptsType("application/xhtml+xml", request.getHeaders("Accept"));
		
		if ( contentType == null ) {
			contentType = acceptsType("application/xml", request.getHeaders("Accept"));
		}
		if ( contentType == null ) {
			contentType = acceptsType("text/xml", request.getHeaders("Accept"));
		}
		if ( contentType == null ) {
			contentType = acceptsType("text/html", request.getHeaders("Accept"));
		}
		// Plain HTML, or no recognised type, is sent as ISO-8859-1; any XML type is sent as UTF-8.
		if ( contentType == null || "text/html".equals(contentType) ) {
			contentType = "text/html";
			charSet = "ISO-8859-1";
		}
		else {
			charSet = "UTF-8";
		}
		
		String acceptCharset = request.getHeader("Accept-Charset");
		// This is a substring test on the uppercased header. If the client lists charsets but not
		// the chosen one, UTF-8 is used when listed and ISO-8859-1 otherwise. For example,
		// text/html with "utf-8, *" ends up as UTF-8.
		if ( acceptCharset != null && acceptCharset.toUpperCase().indexOf(charSet) == -1 ) {
			if ( acceptCharset.toUpperCase().indexOf("UTF-8") == -1 ) {
				charSet = "ISO-8859-1";
			}
			else {
				charSet = "UTF-8";
			}
		}
		
		// The encoding has to be set before getWriter below, or the writer will not use it.
		response.setCharacterEncoding(charSet);
		
		// The buffer size can only be changed before any content has been written.
		response.setBufferSize(getBufferSize());
		
		// The type and cache header are set before any output, which can fill the buffer and commit
		// the response.
		response.setContentType(contentType);
		response.setHeader("Cache-Control", "must-revalidate, no-store, no-cache");
		
		PrintWriter out = response.getWriter();
		// The XML prolog and doctype are written before the chain runs so that they come ahead of
		// the page output.
		if ( !"text/html".equals(contentType) ) {
			out.println(String.format("<?xml version=\"1.0\" encoding=\"%s\" ?>", charSet));
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
		}
		
		// The page's own content type would replace the negotiated one, so it is ignored.
		chain.doFilter(req, new HttpServletResponseWrapper(response) {
			@Override
			public void setContentType(String type) {
				// Keeps the negotiated content type
			}
		});
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		String sBufferSize = fConfig.getInitParameter("buffer-size");
		try {
			if ( sBufferSize != null ) {
					// A value that fails to parse leaves the 32768-byte default in place.
					bufferSize = Integer.parseInt(sBufferSize);
			}		
		} catch ( Exception e ) {
			// don't change the bufferSize
		}
	}
	
	/**
	 * Synchronized method <code><i>getBufferSize()</i></code>
	 * is called for every filtered request.  The
	 * method queries the private field, <b><i>bufferSize</i></b>.
	 * 
	 * @return Returns the size of the buffer in bytes.
	 */
	private synchronized int getBufferSize() {
		return bufferSize;
	}
	
	/**
	 * Determines if the accept header contains the
	 * specified value.
	 * 
	 * @param acceptType
	 * @param eAccept
	 * @return Returns the accept type if it is matched, <b>null</b> if otherwise
	 */
	private static String acceptsType(String acceptType, Enumeration<String> eAccept) {
		String currentType;
		String[] acceptHeaders;
		String[] acceptTypes;
		while ( eAccept.hasMoreElements() ) {
			currentType = eAccept.nextElement();
			acceptTypes = currentType.split("\\,");
			for ( int i = 0; i < acceptTypes.length; i ++ ) {
				acceptHeaders = acceptTypes[i].split(";");
				// Quality values are ignored, so "application/xhtml+xml;q=0" still counts as
				// accepted. The comparison is case-insensitive, and the argument is returned as
				// given.
				if ( acceptType.toLowerCase().equals(acceptHeaders[0].trim().toLowerCase())) {
					return acceptType;
				}
			}
		}
		return null;
		
	}

}
