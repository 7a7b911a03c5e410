package ca.on.senecac.prg556.common.example;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ca.on.senecac.prg556.common.Control;
import ca.on.senecac.prg556.common.CookieHelper;
import ca.on.senecac.prg556.common.DateFormatProvider;
import ca.on.senecac.prg556.common.SubmitButtonAction;

/**
 * Example control for <i>/index.jsp</i>: the form's parameters are bound to
 * its setters, its getters are shown by the page, and the submit buttons
 * choose between the page, a forward and a redirect.
 */
public class ExampleControl implements Control, DateFormatProvider {

	/**
	 * Sizes offered by the form.
	 */
	public enum Size { SMALL, MEDIUM, LARGE }

	/**
	 * Submit buttons of the form, passed by their names <i>save</i> and <i>cancel</i>.
	 */
	public enum Button implements SubmitButtonAction { SAVE, CANCEL }

	private String name;
	private int age;
	private String[] colors;
	private List<Integer> scores;
	private Date birthday;
	private Size size;
	private Button button;
	private String lastName;

	@Override
	public String doLogic(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The name of the previous visit, then the name of this one is kept for a day
		Cookie cookie = CookieHelper.findCookie("last-name", request.getCookies());
		if ( cookie != null ) {
			lastName = cookie.getValue();
		}
		if ( name != null ) {
			cookie = new Cookie("last-name", name);
			CookieHelper.ageCookie(cookie, "86400");
			response.addCookie(cookie);
		}
		if ( button == Button.SAVE ) {
			return "D:/WEB-INF/view.jsp";
		}
		if ( button == Button.CANCEL ) {
			return "R:" + request.getContextPath() + "/cancelled.jsp";
		}
		return null;
	}

	@Override
	public DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setColors(String[] colors) {
		this.colors = colors;
	}

	public void setScores(List<Integer> scores) {
		this.scores = scores;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public void setButton(Button button) {
		this.button = button;
	}

	public String getName() {
		return name;
	}

	public int getAge() {
		return age;
	}

	public String[] getColors() {
		return colors;
	}

	public List<Integer> getScores() {
		return scores;
	}

	public Date getBirthday() {
		return birthday;
	}

	public Size getSize() {
		return size;
	}

	public String getLastName() {
		return lastName;
	}

	public boolean isAdult() {
		return age >= 18;
	}
}
