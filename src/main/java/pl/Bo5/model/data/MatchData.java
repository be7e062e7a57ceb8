/*
 * Score snapshot of a match for two players: points per set indexed [player][set], and one final
 * result per player. The default constructor and the two-argument constructor fill every entry
 * they create with -1, and getters read the arrays by index with no bounds checks.
 */
package pl.Bo5.model.data;

import java.io.Serializable;

/**
 * Provides immutable scores of all sets and final result.
 */
@Immutable
public final class MatchData implements Serializable{

	private static final long serialVersionUID = 1L;
	private final int maxSets;
	private final int results[][];
	private final int result[];
	
	/**
	 * Default of five sets, with every set score and both final results at -1.
	 */
	public MatchData(){
		this.maxSets=5;
		results = new int[][] {{-1,-1,-1,-1,-1},{-1,-1,-1,-1,-1}};
		result = new int[] {-1,-1};
	}
	
	/**
	 * The final result starts at -1 for both players.
	 */
	public MatchData(int maxSets, int[][] playerResults){
		this.maxSets = maxSets;
		this.results = playerResults;
		result = new int[] {-1,-1};
	}
	
	public MatchData(int maxSets, int[][] playerResults, int[] result){
		this.maxSets = maxSets;
		this.results = playerResults;
		this.result = result;
	}

	public final int getMaxSets() {
		return maxSets;
	}
	
	/**
	 * player is 0 or 1; set indexes the inner array directly, so its valid range depends on the
	 * array passed in.
	 */
	public final int getResults(int player, int set){
		return results[player][set];
	}

	public int getResult(int player) {
		return result[player];
	}
}
