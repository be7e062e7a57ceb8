package pl.Bo5.model;

public class Numbers {

	/**
	 * English ordinal suffix: 1st, 2nd, 3rd, 4th, 11th, 22nd.
	 */
	public static String getOrdinalFor(int value) {
		int tens = value % 100;
		if (tens >= 11 && tens <= 13) {
			return "th";
		}
		switch (value % 10) {
			case 1:
				return "st";
			case 2:
				return "nd";
			case 3:
				return "rd";
			default:
				return "th";
		}
	}
}
