/*
 * Link record joining a tournament category id to a match id, each stored as given, with its own
 * local and external ids from Base and a name field that has a getter.
 */
package pl.Bo5.model.base;

public class TournamentCategoryMatch extends Base {
	private static final long serialVersionUID = -4099471083758733371L;
	private String name;
	private int tournament_category_id;
	private int match_id;

	public int getTournament_category_id(){
		return tournament_category_id;
	}

	public int getMatch_id(){
		return match_id;
	}
	
	public String getName() {
		return name;
	}
	
	public TournamentCategoryMatch(int _id, int external_id, int tournament_category_id, int match_id) {
		this._id = _id;
		this.external_id = external_id;
		this.tournament_category_id = tournament_category_id;
		this.match_id = match_id;
	}
}
