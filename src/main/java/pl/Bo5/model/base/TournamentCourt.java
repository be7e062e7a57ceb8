/*
 * Link record tying a court id to a tournament id, with its own local and external ids kept in the
 * fields inherited from Base.
 */
package pl.Bo5.model.base;

public class TournamentCourt extends Base {
	private static final long serialVersionUID = 8747309195996060494L;
	private int tournament_id, court_id;

	public int getTournamentId(){
		return tournament_id;
	}
	public int getCourtId(){
		return court_id;
	}
	public TournamentCourt(int _id, int external_id, int tournament_id, int court_id){
		this._id = _id;
		this.external_id = external_id;
		this.tournament_id = tournament_id;
		this.court_id =court_id;
	}
}
