/*
 * Named team record whose local and external ids come from Base.
 */
package pl.Bo5.model.base;

public class Team extends Base {
	private static final long serialVersionUID = 2997443775113954859L;
	private String name;

	public Team(int _id, int external_id, String name) {
		this._id = _id;
		this.external_id = external_id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
