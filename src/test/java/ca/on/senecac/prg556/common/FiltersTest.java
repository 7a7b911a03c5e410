/*
 * Each filter runs inside an embedded Jetty server, and requests are written as raw HTTP text to
 * an in-memory connector. Every test calls start with a filter class and its init-params, sends
 * requests through get, and then checks the parsed response or the static map seen, which Page
 * fills on each request. The @After method stops the server after every test. A test that needs a
 * second setup calls server.stop itself before calling start again.
 */
package ca.on.senecac.prg556.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import ca.on.senecac.prg556.common.example.ExampleControl;

/**
 * Runs each filter in Jetty with the init-params of the example web.xml, in
 * front of a servlet that stands in for the pages and keeps the request
 * attributes it was handed.
 */
public class FiltersTest {

	/**
	 * These are the ControlFilter init-param name and its mapping resource, which is read under
	 * the resource base src/test/webapp.
	 */
	private static final String CONTROL = "control-filter-properties";
	private static final String MAPPINGS = "/WEB-INF/control-filter.xml";
	private static final String XHTML = "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";

	/**
	 * The map is static because the static nested Page class can reach only static state. It holds
	 * just the attributes of the latest request that reached Page.
	 */
	private static final Map<String, Object> seen = new HashMap<String, Object>();

	private final Server server = new Server();
	/**
	 * LocalConnector takes the request as a string and returns the response as a string, so no
	 * network port is opened.
	 */
	private final LocalConnector connector = new LocalConnector(server);

	public FiltersTest() {
		server.addConnector(connector);
	}

	/**
	 * Stands in for every page: answers with its path and keeps the request attributes.
	 */
	public static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Clearing first keeps attributes of an earlier request in the same test from showing
			// up; the check on other.jsp relies on this to see no name attribute.
			seen.clear();
			for ( String name : Collections.list(req.getAttributeNames()) ) {
				seen.put(name, req.getAttribute(name));
			}
			resp.setContentType("text/html");
			resp.getWriter().print("page " + req.getRequestURI());
		}
	}

	/**
	 * A control beneath the example's, mapped to <i>/subclass</i>.
	 */
	public static class MoreControl extends ExampleControl {
		private String nick;

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String getNick() {
			return nick;
		}
	}

	/**
	 * The params alternate between a name and a value, so an odd count throws
	 * ArrayIndexOutOfBoundsException at params[i + 1].
	 */
	private void start(Class<? extends Filter> filter, String... params) throws Exception {
		ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
		context.setResourceBase("src/test/webapp");
		FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		for ( int i = 0; i < params.length; i += 2 ) {
			holder.setInitParameter(params[i], params[i + 1]);
		}
		context.addServlet(new ServletHolder(new Page()), "/");
		server.start();
	}

	private HttpTester.Response get(String uri, String... headers) throws Exception {
		// HTTP/1.1 requires the Host header, and the blank line appended below ends the header
		// block.
		StringBuilder request = new StringBuilder("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n");
		for ( String header : headers ) {
			request.append(header).append("\r\n");
		}
		return HttpTester.parseResponse(connector.getResponse(request.append("\r\n").toString()));
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void controlFilterRunsTheControlMappedToTheLastPathSegment() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		assertEquals("page /shop/index.jsp", get("/shop/index.jsp").getContent());
		assertTrue(seen.containsKey("adult"));
		get("/other.jsp?name=Ann");
		assertFalse(seen.containsKey("name"));
	}

	@Test
	public void parametersBindToSettersAndGettersBecomeAttributes() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		get("/index.jsp?name=Bob&age=42&colors=red&colors=blue&scores=7&scores=9&birthday=1990-03-14&size=LARGE");
		assertEquals("Bob", seen.get("name"));
		assertEquals(42, seen.get("age"));
		assertEquals(Boolean.TRUE, seen.get("adult"));
		assertArrayEquals(new String[] { "red", "blue" }, (String[]) seen.get("colors"));
		assertEquals(Arrays.asList(7, 9), seen.get("scores"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1990-03-14"), seen.get("birthday"));
		assertEquals(ExampleControl.Size.LARGE, seen.get("size"));
		get("/x/subclass?name=Eve&nick=E");
		assertEquals("Eve", seen.get("name"));
		assertEquals("E", seen.get("nick"));
	}

	@Test
	public void submitButtonsForwardAndRedirect() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		// save=Save sets Button.SAVE, so doLogic returns "D:/WEB-INF/view.jsp" and Page then sees
		// that path, which shows a forward. cancel gives "R:" plus an empty context path, which
		// becomes a 302 with an absolute Location.
		assertEquals("page /WEB-INF/view.jsp", get("/index.jsp?name=Dee&save=Save").getContent());
		assertEquals("Dee", seen.get("name"));
		HttpTester.Response response = get("/index.jsp?cancel=Cancel");
		assertEquals(302, response.getStatus());
		assertEquals("http://localhost/cancelled.jsp", response.get("Location"));
	}

	@Test
	public void badNumberIsRecordedWhileTheRestBindsAndDoLogicRuns() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		// "abc" cannot become an int, so the exception is stored both under the general attribute
		// and under the one suffixed with the parameter name. name is still bound, and the
		// last-name cookie shows that doLogic ran.
		HttpTester.Response response = get("/index.jsp?age=abc&name=Cy");
		Object exception = seen.get("ca.on.senecac.prg556.common.exception");
		assertTrue(exception instanceof NumberFormatException);
		assertSame(exception, seen.get("ca.on.senecac.prg556.common.exception.age"));
		assertEquals("Cy", seen.get("name"));
		assertTrue(response.get("Set-Cookie").startsWith("last-name=Cy"));
	}

	@Test
	public void emptyValuesGiveNullToReferenceTypes() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		get("/index.jsp?birthday=&colors=&colors=red");
		assertFalse(seen.containsKey("ca.on.senecac.prg556.common.exception"));
		assertNull(seen.get("birthday"));
		assertArrayEquals(new String[] { null, "red" }, (String[]) seen.get("colors"));
	}

	@Test
	public void controlFilterInitFailsWithoutReadableMappings() throws Exception {
		// With no init-param, the message starts with "Missing"; with a path that cannot be read,
		// it ends with "could not be read".
		assertTrue(assertThrows(ServletException.class, () -> start(ControlFilter.class)).getMessage().startsWith("Missing"));
		server.stop();
		assertTrue(assertThrows(ServletException.class, () -> start(ControlFilter.class, CONTROL, "/WEB-INF/none.xml"))
				.getMessage().endsWith("could not be read"));
	}

	@Test
	public void cookieHelperFindsTheCookieByExactNameAndAgesIt() throws Exception {
		start(ControlFilter.class, CONTROL, MAPPINGS);
		// ageCookie with "86400" gives Max-Age=86400, one day. The request after it sends two
		// names that differ only in case, and only the exact "last-name" yields Ann.
		assertTrue(get("/index.jsp?name=Ann").get("Set-Cookie").contains("Max-Age=86400"));
		get("/index.jsp", "Cookie: Last-Name=Bob; last-name=Ann");
		assertEquals("Ann", seen.get("lastName"));
	}

	@Test
	public void contentTypeFilterSendsXhtmlToBrowsersThatAcceptIt() throws Exception {
		// XHTML must be served both with a large buffer and with a 64-byte one. In each case the
		// XHTML content type, charset and no-cache header must be set, and the XML declaration and
		// XHTML 1.1 doctype must come before the page body.
		start(ContentTypeFilter.class, "buffer-size", "32768");
		HttpTester.Response response = get("/index.jsp", XHTML);
		assertEquals("application/xhtml+xml;charset=utf-8", response.get("Content-Type"));
		assertEquals("must-revalidate, no-store, no-cache", response.get("Cache-Control"));
		assertTrue(response.getContent().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ System.lineSeparator() + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\""));
		assertTrue(response.getContent().endsWith("page /index.jsp"));
		server.stop();
		start(ContentTypeFilter.class, "buffer-size", "64");
		response = get("/index.jsp", XHTML);
		assertEquals("application/xhtml+xml;charset=utf-8", response.get("Content-Type"));
		assertEquals("must-revalidate, no-store, no-cache", response.get("Cache-Control"));
	}

	@Test
	public void contentTypeFilterFallsBackToHtml() throws Exception {
		start(ContentTypeFilter.class, "buffer-size", "32768");
		HttpTester.Response response = get("/index.jsp", "Accept: */*");
		assertEquals("text/html;charset=ISO-8859-1", response.get("Content-Type"));
		assertEquals("page /index.jsp", response.getContent());
		assertEquals("text/html;charset=UTF-8", get("/index.jsp", "Accept: */*", "Accept-Charset: utf-8, *").get("Content-Type"));
	}

	@Test
	public void contentFilterForwardsMappedExtensionsOnly() throws Exception {
		// The init-param name is a file extension and its value a directory, so site.css is
		// forwarded to /styles/site.css while the unmapped .txt passes through unchanged.
		start(ContentFilter.class, "css", "/styles/");
		assertEquals("page /styles/site.css", get("/any/path/site.css").getContent());
		assertEquals("page /any/path/site.txt", get("/any/path/site.txt").getContent());
	}

	@Test
	public void cookieTestReturnsToTheFirstUriWhenTheCookieComesBack() throws Exception {
		start(CookieTestFilter.class, "cookie-test", "cookie-test.jsp");
		// The first visit has no cookie, so the server sets one and redirects to the test page.
		// Returning there with the cookie redirects back to the first URI with its query. The
		// original page then passes through. A later visit to the test page redirects to the root.
		HttpTester.Response response = get("/index.jsp?a=1");
		assertEquals("http://localhost/cookie-test.jsp", response.get("Location"));
		String cookie = "Cookie: " + response.get("Set-Cookie").split(";")[0];
		assertEquals("http://localhost/index.jsp?a=1", get("/cookie-test.jsp", cookie).get("Location"));
		assertEquals("page /index.jsp", get("/index.jsp?a=1", cookie).getContent());
		assertEquals("http://localhost/", get("/cookie-test.jsp", cookie).get("Location"));
	}

	@Test
	public void cookieTestFailsWithoutCookiesAndIsOffWithoutItsPage() throws Exception {
		start(CookieTestFilter.class, "cookie-test", "cookie-test.jsp");
		// Reaching the test page with no cookie fails with a 500 naming NoCookieException. Without
		// its init-param, the filter lets requests through.
		HttpTester.Response response = get("/cookie-test.jsp");
		assertEquals(500, response.getStatus());
		assertTrue(response.getContent().contains("NoCookieException"));
		server.stop();
		start(CookieTestFilter.class);
		assertEquals("page /index.jsp", get("/index.jsp").getContent());
	}
}
