/*
 * Pairs a user id with a numeric score for ranking lists.
 */
package com.braviro.android;

public class GenericScore {
	public long score;
	public long userId;
	public GenericScore(long userId, long lSeeds){
		this.userId = userId;
		this.score = lSeeds;
	}

}
