/*
 * Converts between Date and text in the form "yyyy-MM-dd HH:mm:ss", using one static formatter
 * shared by both directions.
 */
package pl.Bo5.model.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormat {
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Text that cannot be parsed prints the stack trace and returns null.
	 */
	public static Date toDate(String date) {
		Date result;
		try {
			result = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * A null date gives null rather than text.
	 */
	public static String toString(Date date) {
		if (date != null)
			return format.format(date);
		else
			return null;
	}

}
