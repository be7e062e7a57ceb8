/*
 * Category within a tournament: a name plus the id of the tournament it belongs to, alongside the
 * local and external ids from Base.
 */
package pl.Bo5.model.base;

public class TournamentCategory extends Base {
	private static final long serialVersionUID = 5405722946434304563L;
	private String name;
	private int tournament_id;

	public int getTournament_id(){
		return tournament_id;
	}
	
	public String getName() {
		return name;
	}
	
	public TournamentCategory(int _id, int external_id, int tournament_id, String name) {
		this._id = _id;
		this.name = name;
		this.external_id = external_id;
		this.tournament_id = tournament_id;
	}
}
