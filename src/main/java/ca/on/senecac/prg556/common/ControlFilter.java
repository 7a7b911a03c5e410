package ca.on.senecac.prg556.common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements a servlet filter that calls the <i>doLogic()</i> method of the
 * specified control for the current request URI and causes control to be
 * transferred to either a <code>RequestDispatcher</code> if the
 * <i>doLogic()</i> method returns a String starting with the prefix <b>D:
 * </b>or returns a redirect to the the target URL if the <i>doLogic()</i>
 * method returns a String starting with the prefix <b>R: </b>. If no preference
 * is returned by <i>doLogic()</i> the filter passes control to the next
 * filter/servlet in the chain.
 * <p>
 * The filter expects that all manipulated Control classes extend the specified
 * Control interface.
 * <p>
 * The configuration is as follows:<br />
 * <code><i>filter</i><br /><i>filter-name</i>control-redirect-filter<i>filter-name</i><br /><i>filter-class</i>ca.on.senecac.prg556.common.ControlFilter<i>filter-class</i><br /><i>init-param</i><br /><i>param-name</i>control-filter-properties<i>param-name</i><br /><i>param-value</i>/WEB-INF/control-filter.xml<i>param-value</i><br /><i>description</i>The name and path of an XML file where new control filter mappings can be specified.<i>description</i><i>init-param</i><br /><i>filter</i>
 * </code>
 *
 * <br />The format of the control-filter.properties
 * file is as follows: <br />
 * <code>&lt;?xml version=\"1.0\"
 * encoding=\"UTF-8\"?&gt;<br />
 * 
 * &lt;!DOCTYPE properties SYSTEM "http://java.sun.com/dtd/properties.dtd"&gt;<br />
 * &lt;properties&gt;<br />
 * &lt;entry key="/RequestURI"&gt;Control Class&lt;/entry&gt;<i>... more entries
 * here</i><br />
 * &lt;/properties&gt;</code><br />
 * <p>
 * where the Control Class is a fully qualified class name.
 * 
 * @see ca.on.senecac.prg556.common.Control
 * @see Filter
 *
 */
public class ControlFilter implements Filter {
	
	/**
	 * Contains a list of the web site mappings between request
	 * URI and Control class.  A typical URI/Control class
	 * pairing would be <i>/root-relative URI = control fully
	 * qualified class name</i>
	 */
	Properties controlFilterMappings = new Properties();

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		controlFilterMappings.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		// Framework needed for type safe access
		HttpServletRequest request = (HttpServletRequest) req;

		// Mappings are keyed by the last path segment only. "/app/shop/index.jsp" looks up
		// "/index.jsp", so pages with the same name in different directories share one control.
		String uri = request.getRequestURI();

		// Last path segment of the URI, including the leading slash
		String jspx = uri.substring(uri.lastIndexOf("/"));

		// See if the URI has a control, if null, then the filter does nothing
		Control control = getControl(jspx);

		// getControl builds a new instance for every request, so a control's fields only ever hold
		// this request's values.
		if (control != null) {
			// Walk up to the topmost superclass that still implements Control
			Class<? extends Control> currentControlClass = control.getClass();
			// Stops at the topmost superclass that still implements Control. Public methods declared
			// on that class or on any class beneath it are used for both setters and accessors, so
			// those inherited from above it, such as getClass, are ignored.
			while (Control.class
					.isAssignableFrom(currentControlClass.getSuperclass())) {
				currentControlClass = currentControlClass.getSuperclass()
						.asSubclass(Control.class);
			}

			Enumeration<String> parameterNames = request.getParameterNames();

			// Parameter name is guaranteed non-NULL
			String parameterName;

			// First character of the parameter name
			char firstCharacter;

			// Mutator method name to make call to
			String mutatorMethodName;

			// Array of methods from the passed-in class
			Method[] methods;

			// Each request parameter name maps to a setter: "firstName" calls setFirstName. The
			// setter must be public, non-static and void, and take exactly one argument.
			while (parameterNames.hasMoreElements()) {
				parameterName = parameterNames.nextElement();
				if (parameterName.length() > 0) { // Only continue if the name
												// has a valid length

					// Only names beginning with a lowercase letter are
					// mapped to mutator methods
					firstCharacter = parameterName.charAt(0);
					// Names starting with a digit, capital or symbol are never bound. A name with
					// no exact setter can still pick a submit button: "save" passes SAVE to a
					// public void setter whose parameter is an enum implementing
					// SubmitButtonAction and having that constant.
					if (Character.isLetter(firstCharacter)
							&& Character.isLowerCase(firstCharacter)) {

						// The Mutator method name is based off of the
						// name submitted by the form.
						// The first letter of <parameterName> is cast
						// as a capital letter and prefixed with "set".
						mutatorMethodName = String.format("set%c%s", Character
								.toUpperCase(firstCharacter), parameterName
								.substring(1));

						// Loop through the array of methods in the control's
						// class
						methods = control.getClass().getMethods();

						// getMethods returns methods in no particular order. Only the
						// first qualifying method is called, so when several qualify, which one
						// runs is not fixed.
						for (Method method : methods) {
							// Only public, non-static methods of the Control classes are considered
							if (Modifier.isPublic(method.getModifiers())
									&& !Modifier.isStatic(method.getModifiers())
									&& currentControlClass.isAssignableFrom(method.getDeclaringClass())) {
								// Takes the safe approach by making most
								// specific test for the current
								// method on first pass of the for loop
								if (mutatorMethodName.equals(method.getName())
										&& void.class.isAssignableFrom(method
												.getReturnType())
										&& 1 == method.getParameterTypes().length) {
									// Most specific case exists
									setParameterValue(request, control, method,
											parameterName);
									// Get out of the loop
									break; // break out of the method loop

									// Test for SubmitButtonAction
									// submit-button request parameter
								} else if (Modifier.isPublic(method
										.getModifiers())
										&& !Modifier
												.isStatic(method.getModifiers())
										&& void.class
												.isAssignableFrom(method
														.getReturnType())
										&& 1 == method.getParameterTypes().length
										&& Enum.class.isAssignableFrom(method
												.getParameterTypes()[0])
										&& SubmitButtonAction.class
												.isAssignableFrom(method
														.getParameterTypes()[0])
										&& method.getName().startsWith("set")
										&& this.isValidEnum(
												method.getParameterTypes()[0]
														.asSubclass(Enum.class),
												parameterName.toUpperCase())) {
									// The uppercased parameter name is the
									// enum constant to pass to the mutator
									setSubmitButtonAction(request, control, method, parameterName);
									
									// break out of the method loop
									break;
								}
							}
						}

					}
				}
			}

			// doLogic runs after every parameter has been bound. A binding failure is left as a
			// request attribute rather than stopping the request.
			String controlResponse = control.doLogic(request,
					(HttpServletResponse) resp);

			// Request attributes are collected from the
			// Control object's public accessor methods, and
			// made available to the JSP page

			/*
			 * The attributeName uses the accessor name of the method,
			 * lowercases the first character after "get" or "is", and strips
			 * off that prefix. In effect, if the accessor name of the method is
			 * getElephant, then the attributeName will be elephant
			 * 
			 * If there is no Control method named getElephant, then nothing
			 * will be requested into the JSP Page as the accessor method doesn't
			 * exist.
			 */
			String attributeName;
			// Only methods declared on the Control classes are exported, so inherited ones such as
			// getClass never become attributes.
			methods = control.getClass().getMethods();

			for (Method method : methods) {
				// getX must return a value and take no arguments. isX must return primitive
				// boolean, so an isX returning Boolean is skipped.
				if (Modifier.isPublic(method.getModifiers())
						&& !Modifier.isStatic(method.getModifiers())
						&& currentControlClass.isAssignableFrom(method.getDeclaringClass())
						&& ((method.getName().startsWith("get") && !void.class
								.isAssignableFrom(method.getReturnType())) || (method
								.getName().startsWith("is") && boolean.class
								.isAssignableFrom(method.getReturnType())))
						&& method.getParameterTypes().length == 0) {
					// "isReady" becomes the attribute "ready", and "getTotal" becomes "total".
					if (method.getName().startsWith("is")) {
						attributeName = String.format("%c%s", Character.toLowerCase(method.getName()
								.charAt(2)), method.getName().substring(3));
					} else {
						attributeName = String.format("%c%s", Character.toLowerCase(method.getName()
								.charAt(3)), method.getName().substring(4));
					}

					// An accessor that throws leaves its attribute unset; the remaining accessors
					// are still exported.
					try {
						request.setAttribute(attributeName, method.invoke(
								control, (Object[]) null));
					} catch (IllegalAccessException ae) {
						// Must have been public method, possibly
						// overridden by non-public modifier
						// Not going to set attribute for this method
					} catch (IllegalArgumentException iae) {
						// Not going to set attribute for this method
					} catch (InvocationTargetException ite) {
						// Not going to set attribute for this method
					}
				}
			}

			// A null result lets the original resource run with the exported attributes. An "R:"
			// result drops two characters and redirects, so "R:/login.jsp" redirects to
			// "/login.jsp".
			if (controlResponse == null) {
				chain.doFilter(req, resp);
				return;
			}

			// "R:" prefix: redirect to the given URL
			if (controlResponse.startsWith("R:")) {
				((HttpServletResponse) resp).sendRedirect(controlResponse
						.substring(2));
				return;
			}

			// "D:" prefix: forward to the given path
			if (controlResponse.startsWith("D:")) {
				// The text after "D:" is a dispatcher path, for example "D:/WEB-INF/view.jsp".
				RequestDispatcher disp = request
						.getRequestDispatcher(controlResponse.substring(2));
				disp.forward(req, resp);
			}

			// A result with neither prefix ends the request here, and neither the chain nor a
			// dispatcher runs.
			return;
		}

		// URIs with no mapping pass through untouched.
		chain.doFilter(req, resp);

		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		ServletContext servletContext = fConfig.getServletContext();
		String controlFilterPropertiesFile = fConfig
				.getInitParameter("control-filter-properties");
		// A missing parameter or an unreadable resource fails filter startup instead of leaving
		// the filter with no mappings.
		if (controlFilterPropertiesFile == null) {
			throw new ServletException(
					"Missing Control Filter Properties File initialization parameter");
		}
		try {
			InputStream propsFile = servletContext
					.getResourceAsStream(controlFilterPropertiesFile);
			if (propsFile == null) {
				throw new ServletException(
						"Control Filter Properties File could not be read");
			}
			// Entries in this XML properties file map a last path segment to a fully qualified
			// class name.
			controlFilterMappings.loadFromXML(propsFile);
		} catch (InvalidPropertiesFormatException ipfe) {
			throw new ServletException(
					"Control Filter Properties File format is invalid", ipfe);
		} catch (IOException ioe) {
			throw new ServletException(ioe);
		}

	}

	/**
	 * <code><i>getControl</i>()</code> provides a reusable service for
	 * MVC-compatible controls in this filter. The method accepts a URI base
	 * resource, such as <i>/index.jsp</i>, and queries the filter's local
	 * property collection for the filter. If the property is not found then
	 * this method will return <b>null</b> to the <i>doFilter</i> method being
	 * called.
	 * 
	 * @param forURL
	 * @return
	 * @throws javax.servlet.ServletException
	 */
	private Control getControl(String forURL) throws ServletException {
		String controlClassName = controlFilterMappings.getProperty(forURL);
		if (controlClassName == null) {
			return null;
		}
		ClassLoader loader = this.getClass().getClassLoader();
		try {
			// The class must implement Control and have a public no-argument constructor for
			// newInstance.
			Class<? extends Control> controlClass = loader.loadClass(
					controlClassName).asSubclass(Control.class);
			return controlClass.newInstance();
		} catch (java.lang.ClassNotFoundException cnfe) {
			throw new ServletException(cnfe);
		} catch (java.lang.InstantiationException ie) {
			throw new ServletException(ie);
		} catch (java.lang.IllegalAccessException iae) {
			throw new ServletException(iae);
		}
	}

	/**
	 * Calls the subclass-specific mutator method without doing parameter
	 * verification.
	 * <p>
	 * On failure the exception is stored in the request attribute
	 * <i>&lt;package&gt;.exception.&lt;parameter-name&gt;</i>; the first
	 * exception of the request is also kept in <i>&lt;package&gt;.exception</i>.
	 * 
	 * 
	 * @param request
	 * @param control
	 * @param mutatorMethod
	 * @param parameterName
	 */
	private void setSubmitButtonAction(ServletRequest request, Control control, Method mutatorMethod, String parameterName) {
		try {
			// Only the parameter's name is used, uppercased, as the enum constant; the submitted
			// value is ignored.
			Class<?> parameterType = mutatorMethod.getParameterTypes()[0];
			
			// No test here, it happens in the convertParameterToValue() method
			Object parameter = convertParameterToValue(control, parameterName.toUpperCase(), parameterType);
			
			// A null from conversion means the type has no conversion, so the setter is not
			// called.
			if ( parameter != null ) {
				mutatorMethod.invoke(control, parameter);
			}
		}
		catch ( Exception e ) {
			// Saves off the exception under the parameter name.
			request.setAttribute(String.format("%s.exception.%s", this.getClass().getPackage().getName(), parameterName), e);
			
			// Keeps the very first exception of the request
			Object oExceptionSaved = request.getAttribute(String.format("%s.exception", this.getClass().getPackage().getName()));
			// With several failures, the package-level attribute keeps the first one, while each
			// parameter also gets its own entry.
			if ( oExceptionSaved == null ) {
				request.setAttribute(String.format("%s.exception", this.getClass().getPackage().getName()), e);
			}
		}
	}
	
	/**
	 * Performs the duty of setting the passed in <b>mutatorMethod</b>->setMethod()
	 * with the appropriate value from the <b>request</b> object's parameter. 
	 * <p>
	 * On failure the exception is stored in the request attribute
	 * <i>&lt;package&gt;.exception.&lt;parameter-name&gt;</i>; the first
	 * exception of the request is also kept in <i>&lt;package&gt;.exception</i>.
	 * <p>
	 * Arrays, Lists and single values of the supported types are handled
	 * in three separate blocks.
	 * 
	 * @param request
	 * @param control
	 * @param mutatorMethod
	 * @param parameterName
	 */
	private void setParameterValue(ServletRequest request, Control control, Method mutatorMethod, String parameterName) {
		// An exception thrown by the setter itself arrives wrapped in InvocationTargetException,
		// and that wrapper is what gets stored.
		try {
			Class<?> parameterType = mutatorMethod.getParameterTypes()[0];
			if ( parameterType.isArray() ) {
				
				Class<?> componentType = parameterType.getComponentType();
				if ( isValidParameterType(componentType)) {
					// this statement eliminates Objects and Reference Types that aren't supported here
					
					String[] params = request.getParameterValues(parameterName);
					// The array has one slot per submitted value, in request order.
					Object paramArray = Array.newInstance(componentType, params.length);
					

					Object parameter;
					for ( int index=0; index < params.length; index ++ ) {
						String param = params[index];

						// An empty value becomes null only for reference element types. For
						// primitives it still goes to conversion, so an empty number fails and the
						// setter is not called at all.
						if ( param.length() <= 0  && !componentType.isPrimitive() ) {
							// Empty values of non-primitive elements become null
							Array.set(paramArray, index, null);
						}
						else {
							parameter = convertParameterToValue(control, param, componentType);
							// A value with no conversion leaves its slot at the default, which is
							// null or zero.
							if ( parameter != null ) {
								// Already has the context of *componentType* in it
								Array.set(paramArray, index, parameter);
							}							
						}
					}
					
					mutatorMethod.invoke(control, paramArray);
					return;
				}
			}
			else if ( List.class.isAssignableFrom(parameterType) ) {
				
				Type[] genericParamTypes = mutatorMethod.getGenericParameterTypes();
				// A raw List has no type argument and is not bound.
				if ( ParameterizedType.class.isInstance(genericParamTypes[0]) 
						&& 1 == ParameterizedType.class.cast(genericParamTypes[0]).getActualTypeArguments().length) {
					// The List must declare exactly one type argument, which is the element type
					
					Type parameterizedType = ParameterizedType.class.cast(genericParamTypes[0]).getActualTypeArguments()[0];
					// Element types that are themselves generic, or wildcards, are not Class
					// instances and are not bound.
					if ( Class.class.isInstance(parameterizedType ) ) {
						Class<?> componentType = Class.class.cast(parameterizedType);
						
						if ( isValidParameterType(componentType) ) {
							String[] params = request.getParameterValues(parameterName);
							Object paramList;
							// Any other List type is created reflectively and needs a public
							// no-argument constructor.
							if ( List.class.equals(parameterType) ) {
								// If parameterType is a List.class we'll get a Generic List
								paramList = new ArrayList<Object>();
							}
							else {
								// Concrete class that implements List
								paramList = parameterType.newInstance();								
							}
							
							
							Object parameter;
							for ( int index = 0; index < params.length; index ++ ) {
								String param = params[index];
								
								if ( param.length() <= 0 && !componentType.isPrimitive() ) {
									// Empty values of non-primitive elements become null
									List.class.cast(paramList).add(null);
								}
								else {
									parameter = convertParameterToValue(control,param,componentType);
									// Unlike the array case, an unconverted value is dropped, so
									// the list can be shorter than the number of submitted values.
									if ( parameter != null ) {
										List.class.cast(paramList).add(parameter);
									}
								}
							}
							
							mutatorMethod.invoke(control, paramList);
							return;
						}
					}
				}
			}
			else if ( isValidParameterType(parameterType) ) {
				// Primitive value or reference type
				
				String param =request.getParameter(parameterName);

				// An empty value passes null to a reference-typed setter. For a primitive, the
				// empty string still goes to conversion, which fails for numbers and char.
				if ( param.length() <= 0 && !parameterType.isPrimitive() ) {
					// An empty value for a non-primitive type is passed as null
					mutatorMethod.invoke(control, new Object[1]);
				}
				else {

					// When the type has no conversion, the setter is not called and the field
					// keeps its previous value.
					Object parameter = convertParameterToValue(control,param, parameterType);
					if ( parameter != null ) {
						mutatorMethod.invoke(control, parameter);
					}
				}
			}

		}

		catch ( Exception e ) {
			// Saves off the exception under the parameter name.
			request.setAttribute(String.format("%s.exception.%s", this.getClass().getPackage().getName(), parameterName), e);
			
			// Keeps the very first exception of the request
			Object oExceptionSaved = request.getAttribute(String.format("%s.exception", this.getClass().getPackage().getName()));
			// Later failures are stored only under their own parameter name, for example
			// "ca.on.senecac.prg556.common.exception.age".
			if ( oExceptionSaved == null ) {
				request.setAttribute(String.format("%s.exception", this.getClass().getPackage().getName()), e);
			}
		}
	}
	
	/**
	 * Converts a parameter value from its HTTP string form to
	 * the given application type.
	 * 
	 * Primitive types and their wrapper classes, such as byte.class and
	 * Byte.class, are converted the same way.
	 * 
	 * @param control 
	 * @param param 
     * @param parameterType 
	 * @return Returns the converted value, or <b>null</b> if the type is not supported.
	 */
	private Object convertParameterToValue(Control control, String param, Class<?> parameterType) throws ParseException {
		// Each primitive is checked together with its wrapper. The numeric parses throw
		// NumberFormatException on bad text, and callers record that exception.
		if ( byte.class.isAssignableFrom(parameterType) || Byte.class.isAssignableFrom(parameterType) ) {
			return Byte.valueOf(param);
		}
		else if ( short.class.isAssignableFrom(parameterType) || Short.class.isAssignableFrom(parameterType) ) {
			return Short.valueOf(param);
		}
		else if ( int.class.isAssignableFrom(parameterType) || Integer.class.isAssignableFrom(parameterType) ) {
			return Integer.valueOf(param);
		}
		else if ( long.class.isAssignableFrom(parameterType) || Long.class.isAssignableFrom(parameterType) ) {
			return Long.valueOf(param);
		}
		else if ( float.class.isAssignableFrom(parameterType) || Float.class.isAssignableFrom(parameterType) ) {
			return Float.valueOf(param);
		}
		else if ( double.class.isAssignableFrom(parameterType) || Double.class.isAssignableFrom(parameterType)) {
			return Double.valueOf(param);
		}
		else if ( boolean.class.isAssignableFrom(parameterType) || Boolean.class.isAssignableFrom(parameterType)) {
			// This never fails: anything other than "true", ignoring case, gives false.
			return Boolean.valueOf(param);
		}
		else if ( char.class.isAssignableFrom(parameterType) || Character.class.isAssignableFrom(parameterType) ) {
			// Only the first character is taken, so "abc" gives 'a', and an empty string throws.
			return param.charAt(0);
		}
		else if ( BigDecimal.class.isAssignableFrom(parameterType) ) {
			return new BigDecimal(param);
		}
		else if ( String.class.isAssignableFrom(parameterType) ) {
			return param;
		}
		else if ( Date.class.isAssignableFrom(parameterType) ) {
			// A control implementing DateFormatProvider chooses its own pattern; otherwise the
			// default locale's date format is used.
			if ( DateFormatProvider.class.isInstance(control) ) {
				return DateFormatProvider.class.cast(control).getDateFormat().parse(param);
			}
			return DateFormat.getDateInstance().parse(param);
		}
		else if ( parameterType.isEnum() ) {
			//The parameterType is Enum, at least do very basic
			return Enum.valueOf((Class) parameterType, param);	
		}
		
		// Enum values must match a constant name exactly, including case. This null is also
		// returned for types such as BigInteger that pass isValidParameterType but have no
		// conversion, and callers treat it as "skip".
		return null;
	}
	
	/**
	 * Determines if the passed in parameterType is one of the supported
	 * parameter types.
	 * 
	 * All primitive types have at least one class as a wrapper class and
	 * therefore are recognized in the objects list.
	 * 
	 * @param parameterType
	 * @return
	 */
	private boolean isValidParameterType(Class<?> parameterType) {
		// Number covers every wrapper and BigDecimal, but it also admits Number subclasses that
		// convertParameterToValue cannot build.
		if ( parameterType.isPrimitive() 
				|| parameterType.isEnum() 
				|| Date.class.isAssignableFrom(parameterType) 
				|| BigDecimal.class.isAssignableFrom(parameterType) 
				|| String.class.isAssignableFrom(parameterType) 
				|| Character.class.isAssignableFrom(parameterType) 
				|| Boolean.class.isAssignableFrom(parameterType)
				|| Number.class.isAssignableFrom(parameterType) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Queries the <b>enumType</b> for its enum constants.<p>
	 * For each enum constant in the <b>enumType</b> the
	 * the value is compared to the name of the enum. If a match
	 * exists, the method returns <b>true</b>. If no match
	 * occurs, then the method returns <b>false</b>.
	 * 
	 * @param enumType
	 * @param value
	 * @return Returns true if the enum type contains an enum with the given string value.
	 */
	private boolean isValidEnum(Class<? extends Enum> enumType, String value) {
		// This is a case-sensitive match on the constant's name; callers pass the uppercased
		// parameter name.
		for ( Enum<?> enumValue : enumType.getEnumConstants() ) {
			if ( enumValue.name().equals(value) ) {
				return true;
			}
		}
		return false;
	}

}
