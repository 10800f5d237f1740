package com.braviro.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps FriendName entries in a LinkedList ordered by ascending sName (String.compareTo), plus a
 * userId-keyed HashMap; every add and remove must update both.
 */
public class SortedFriendsList {
	final static public long MAX_FRIEND_LIST_AGE = 60 * 1000;
	public long _lLastRefreshStamp = 0;
	
	protected LinkedList<FriendName> list = new LinkedList<FriendName>();
	protected HashMap<Long,FriendName> nameHash = new HashMap<Long,FriendName>();
	public static final int MAX_SCORES = 100000;
	public SortedFriendsList() {
		// Setting the stamp 2 * MAX_FRIEND_LIST_AGE (120000 ms) in the past makes a new list
		// already older than its maximum age.
		_lLastRefreshStamp = System.currentTimeMillis()-(MAX_FRIEND_LIST_AGE*2);
	}
	/**
	 * Takes out of both list and hash; returns null, changing nothing, for an unknown user.
	 */
	public synchronized FriendName removeNameForUser(long lUserId) {
		FriendName score = null;
		if(nameHash.containsKey(lUserId)) {
			score = nameHash.get(lUserId);
			list.remove(score);
			nameHash.remove(lUserId);
		}
		return score;
	}
	/**
	 * Does nothing on an empty list; otherwise drops the greatest sName.
	 */
	public synchronized void removeLast() {
		int last = this.list.size()-1;
		if (last >= 0) {
			this.removeNameAt(last, true);
		}
	}
	/**
	 * With bRemoveUser false the entry leaves the list but stays findable through getUserName.
	 */
	public synchronized void removeNameAt(int i, boolean bRemoveUser) {
		FriendName findsc = list.remove(i);
		if ((findsc!=null)&&(bRemoveUser)) {
			long lID = findsc.userId;
			if (this.nameHash.containsKey(lID)) {
				this.nameHash.remove(lID);
			}
		}		
	}
	/**
	 * Hash only: getUserName finds it, but getIndexForUser returns -1.
	 */
	public synchronized void setNameWithoutList(FriendName score,long lID) {
		this.nameHash.put(lID, score);
	}
	private synchronized void remove(long lID) {
		FriendName findsc = getUserName(lID);
		if (findsc != null) {
			try {
				this.list.remove(findsc);
				this.nameHash.remove(findsc.userId);
			}catch(Exception e) {}
		}
	}
	/**
	 * Caller must pick an index in 0..size() that keeps the sort order.
	 */
	private synchronized void addAt(FriendName score,int indexPos) {
		this.list.add(indexPos, score);
		this.nameHash.put(score.userId,score);
	}
	public synchronized int getIndex(FriendName score) {
		return this.list.indexOf(score);
	}
	/**
	 * -1 for unknown users and for hash-only entries.
	 */
	public synchronized int getIndexForUser(long lUserId) {
		int iRet = -1;
		if(nameHash.containsKey(lUserId)) {
			FriendName score = nameHash.get(lUserId);
			iRet = list.indexOf(score);
		}
		return iRet;
	}
	/**
	 * Keeps the first list entry per userId, drops later duplicates, and repoints nameHash at the
	 * kept object; hash-only entries stay.
	 */
	public synchronized void checkSanityWithHash() {
		System.out.println("checking sanityWithHash on SeedList");
		HashMap<Long,FriendName> lidToScoreHash = new HashMap<Long,FriendName>();
		int iRemoved = 0;
		for (int i=0;i<this.list.size();i++) {
			FriendName listScore = this.list.get(i);
			long lScoreLID = listScore.userId;
			if (lidToScoreHash.containsKey(lScoreLID)) {
				System.out.println("removed dupe User for LID("+lScoreLID+")");
				System.out.println("stored("+lidToScoreHash.get(lScoreLID)+")");
				System.out.println("listed("+listScore+")");
				this.list.remove(i);
				// stay on this index, the next item has moved into it
				i--;
				iRemoved++;
			}else{
				this.nameHash.put(lScoreLID, listScore);
				lidToScoreHash.put(lScoreLID, listScore);
			}
		}
		System.out.println("removed("+iRemoved+") dupes from seedList");
	}
	/*
	 * BE VERY SURE THAT YOUR SCORES ARE VALID.... THIS STUFF
	 * WILL BLOW UP PRETTY FAST IF YA DON'T. could be faster if LinkedList knew
	 * about the index. iunno how to do that.
	 * TODO: get the heck rid of the HashMap and the LinkedList,
	 * and write our own dedicated sorted list.. performance all up in here :)
	 */	
	public synchronized int addSmart(FriendName score) {
		// Removes any existing entry for the same user first, so each user appears once.
		return addSmart(score,true);		
	}
	/*
	 * a smart add works on the following theory:
	 * we start at the MIDDLE of the list..
	 * if the score-to-be-added has MORE than other one,
	 * we move UP half of that from the middle.. if not,
	 * we move DOWN half of it from the middle.
	 * once we find the right SPOT, we ADD it in!
	 */
	public synchronized int addSmart(FriendName score,boolean bRemoveFirst) {
		// With bRemoveFirst false a user already listed gets a second entry.
		if (bRemoveFirst) {
			remove(score.userId);
		}
		int iNumItems = this.list.size();
		int iNextCheck = iNumItems/4;
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iNumItems;
		iNextCheck = iNumItems/2;
		boolean bFoundSpot = false;
		// > special case 1:  the list is empty.
		if (iNumItems==0) {
			// the list is empty, just add it in start
			iNextCheck = 0;
			bFoundSpot = true;
		}else if (score.sName.length() == 0) {
			// the name is empty, it sorts first
			iNextCheck = 0;
			bFoundSpot = true;
		}
		String sThisName = score.sName;
		int iAdder = 0; // if we're higher add 1, and if we're lower add 0.
		// TODO: check for duplicate scores here!  that would be fucked up..
		while (!bFoundSpot) {
			// Rule: entries below iLowestPossibleIndex sort before the name, entries at or above
			// iHighestPossibleIndex sort after it. Example: ["a","c","e"] plus "d" probes 1, then
			// 2, and inserts at 2.
			iNextCheck = (iHighestPossibleIndex+iLowestPossibleIndex)/2;
			// now add half the total this time around..
			FriendName scoreTmp = this.list.get(iNextCheck);
			if (scoreTmp.sName.compareTo(sThisName) < 0) {
				// move us lower, and say we were higher
				iLowestPossibleIndex = iNextCheck+1;
				iAdder = 1;
			}else if (scoreTmp.sName.compareTo(sThisName) > 0) {
				// move us higher.
				iHighestPossibleIndex = iNextCheck;
				iAdder = 0;
			}else {
				// On an equal name iAdder keeps its previous value, so the entry lands just before
				// or after the match; either keeps order.
				bFoundSpot = true;
			}
			// truncation here in the middle part..
			if (iHighestPossibleIndex <= iLowestPossibleIndex) {
				// well, then we actually don't wanna do anything else, coz adding
				// 0 to it..
				bFoundSpot = true;
			}
		}
		// now derive where we ARE based on our position..
		iNextCheck += iAdder;
		// > in this case our position isn't bigger if we're at the very top,
		// > but we still need to be moved above whatever position we're in.
		this.addAt(score, iNextCheck);
		return iNextCheck;
	}
	public synchronized int addFromBottom(FriendName score) {
		/*
		 * quick and dirty; linear search from the bottom of the list upwards.
		 * while the score to be added sorts before the current one,
		 * move up a row. Once we find a spot that doesn't,
		 * we call an add with the index right below it.
		 */
		int iRetRank = -1;
		try {
			// Any existing entry for this user is dropped before searching.
			remove(score.userId);
			int iRank = this.list.size()-1;
			FriendName scoreTmp = null;
			if (iRank >= 0) {
				scoreTmp = this.list.get(iRank);
			}
			// Strict < puts a new name after existing equal names; scoreTmp is only read while
			// iRank >= 0.
			while ((iRank >= 0)&&(score.sName.compareTo(scoreTmp.sName) < 0)) {
				iRank--;
				if (iRank >= 0) {
					scoreTmp = this.list.get(iRank);
				}
			}
			// > now we're at the guy that we're higher than
			// > so we should put him in the spot right above us..
			iRank++;
			iRetRank = iRank;
			this.addAt(score, iRank);		
		}catch(Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			iRetRank = -1;
		}
		return iRetRank;
	}
	/**
	 * Same search as addSmart, without changing the list; a listed entry for the same user is
	 * counted.
	 */
	public synchronized int findNearestRankSmart(FriendName score) {
		int iNumItems = this.list.size();
		int iNextCheck = iNumItems/4;
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iNumItems;
		iNextCheck = iNumItems/2;
		boolean bFoundSpot = false;
		// > special case 1:  the list is empty.
		if (iNumItems==0) {
			// the list is empty, just add it in start
			iNextCheck = 0;
			bFoundSpot = true;
		}else if (score.sName.length() == 0) {
			// the name is empty, it sorts first
			iNextCheck = 0;
			bFoundSpot = true;
		}
		String sThisName = score.sName;
		int iAdder = 0; // if we're higher add 1, and if we're lower add 0.
		// TODO: check for duplicate scores here!  that would be fucked up..
		while (!bFoundSpot) {
			iNextCheck = (iHighestPossibleIndex+iLowestPossibleIndex)/2;
			// now add half the total this time around..
			FriendName scoreTmp = this.list.get(iNextCheck);
			if (scoreTmp.sName.compareTo(sThisName) < 0) {
				// move us lower, and say we were higher
				iLowestPossibleIndex = iNextCheck+1;
				iAdder = 1;
			}else if (scoreTmp.sName.compareTo(sThisName) > 0) {
				// move us higher.
				iHighestPossibleIndex = iNextCheck;
				iAdder = 0;
			}else {
				bFoundSpot = true;
			}
			// truncation here in the middle part..
			if (iHighestPossibleIndex <= iLowestPossibleIndex) {
				// well, then we actually don't wanna do anything else, coz adding
				// 0 to it..
				bFoundSpot = true;
			}
		}
		// now derive where we ARE based on our position..
		iNextCheck += iAdder;
		// > in this case our position isn't bigger if we're at the very top,
		// > but we still need to be moved above whatever position we're in.
		return iNextCheck;
	}
	public int size() {return this.list.size();}
	public synchronized FriendName getScoreAtIndex(int i) {
		if ((i>=0)&&(i<this.list.size())) {
			return this.list.get(i);
		}else{
			return null;
		}
	}
	public synchronized FriendName getUserName(long lID) {
		if (this.nameHash.containsKey(lID)) {
			return this.nameHash.get(lID);
		}else{
			return null;
		}
	}
	/**
	 * Removing through this iterator leaves nameHash holding the entry.
	 */
	public Iterator<FriendName> iterator() {
		return this.list.iterator();
	}
	public synchronized void clear() {
		this.list.clear();
		this.nameHash.clear();
	}
	public void testFill() {
		// Names compare as strings, so "1000" sorts before "200".
		for (int i=10000;i>=0;i--) {
			FriendName score = new FriendName(i,""+(i*100),1.0,1.0,2.0,3.0,true);
			addSmart(score);
		}
	}
	public static void main(String[] args) {
		SortedFriendsList seedList = new SortedFriendsList();
		for (int i=100;i>=0;i--) {
			FriendName score = new FriendName(i,""+(i*100),1.0,1.0,2.0,3.0,true);
			seedList.addSmart(score);
			System.out.println("is the score for player("+i+") in the list?("+seedList.getUserName(i)+")");
		}
		for (int i=0,n=seedList.size();i<n;i++) {
			FriendName score = seedList.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.sName+"), name("+score.userId+")");
		}
		System.out.println("remove one...");
		// Drops user 99 ("9900"), the greatest name lexicographically; the next call drops user 98
		// ("9800").
		seedList.removeLast();
		for (int i=0,n=seedList.size();i<n;i++) {
			FriendName score = seedList.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.sName+"), name("+score.userId+")");
		}
		System.out.println("remove one more...");
		seedList.removeLast();
		for (int i=0,n=seedList.size();i<n;i++) {
			FriendName score = seedList.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.sName+"), name("+score.userId+")");
		}
	}
}
