/*
 * Player record with local and external ids, name, surname, sex and country, plus a full and a
 * short display form of the name.
 */
package pl.Bo5.model.base;

public class Player {
	private long external_id, _id;
	private String name, surname, sex, country;
	
	/**
	 * Used for players given only by name: both ids stay 0, country stays null and sex is set to
	 * "M".
	 */
	public Player( String name, String surname) {
		this.name = name;
		this.surname = surname;
		this.sex = "M";
	}

	public Player(int _id, int external_id, String name, String surname, String sex, String country) {
		this._id = _id;
		this.external_id = external_id;
		this.name = name;
		this.surname = surname;
		this.sex = sex;
		this.country = country;
	}

	public long get_id() {
		return _id;
	}

	public long getExternal_id() {
		return external_id;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getSex() {
		return sex;
	}

	public String getCountry() {
		return country;
	}
	
	
	public String getFullName() {
		// A null name or the literal text "null" gives just the surname.
		if (name == null ||  name.equalsIgnoreCase("null")) return surname;

		return name + " " + surname;
	}

	public String getShortName() {
		// Needs a non-empty, non-null name. For example, ("Name", "Surname") gives "N. Surname".
		return name.substring(0,1) + ". " + surname;
	}
}
