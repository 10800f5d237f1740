/*
 * Plain record for one friend entry: user id, name, a friendship flag, and star and seed totals
 * counted in each direction.
 */
package com.braviro.android;

public class FriendName {
	public long userId;
	public String sName;
	public double dSeedsEarnedFromUser;
	public double dSeedsEarnedFromFriend;
	public double dStarsEarnedFromUser;
	public double dStarsEarnedFromFriend;
	public boolean bIsUserFriend;
	/**
	 * Stars are passed before seeds here, the reverse of the field declarations, so callers must
	 * keep this argument order.
	 */
	public FriendName(long userId, String sName, double dStarsEarnedFromUser, double dStarsEarnedFromFriend, double dSeedsEarnedFromUser, double dSeedsEarnedFromFriend, boolean bIsUserFriend){
		this.userId = userId;
		this.sName = sName;
		this.dSeedsEarnedFromFriend = dSeedsEarnedFromFriend;
		this.dSeedsEarnedFromUser = dSeedsEarnedFromUser;
		this.dStarsEarnedFromFriend = dStarsEarnedFromFriend;
		this.dStarsEarnedFromUser = dStarsEarnedFromUser;
		this.bIsUserFriend = bIsUserFriend;
		// A null name is stored as an empty string, so readers of sName never see null.
		if(this.sName == null){
			this.sName = "";
		}
	}
}
