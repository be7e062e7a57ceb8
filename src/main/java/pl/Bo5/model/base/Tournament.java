/*
 * Tournament record holding a name, a score layout code and an international flag, both kept as
 * plain ints with no checks. It declares Serializable itself in addition to extending Base.
 */
package pl.Bo5.model.base;

import java.io.Serializable;

public class Tournament extends Base implements Serializable{
	private static final long serialVersionUID = -6912191983251591487L;
	private String name;
	private int score_layout, international;
	
	public Tournament(int _id, int external_id, String name, int score_layout, int international) {
		this._id = _id;
		this.external_id = external_id;
		this.name = name;
		this.score_layout = score_layout;
		this.international = international;
	}

	public String getName() {
		return name;
	}
	
	public int getScore_layout() {
		return score_layout;
	}
	
	public int getInternational() {
		return international;
	}
}
