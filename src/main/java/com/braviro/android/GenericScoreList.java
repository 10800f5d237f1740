/*
 * Keeps scores in a linked list ordered from highest to lowest, plus a hash from user id to the
 * same score object for quick lookup. The add methods drop the user's earlier entry and then
 * insert at the new rank through addAt, which updates both structures. removeScoreAt and
 * setScoreWithoutList can change one structure without the other. Most methods synchronize on the
 * instance. Streams carry a count followed by id and score pairs.
 */
package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class GenericScoreList {
	public static final int MAX_SCORES = 100000;
	protected LinkedList<GenericScore> list;
	protected HashMap<Long, GenericScore> scoreHash;
	public GenericScoreList(){
		list = new LinkedList<GenericScore>();
		scoreHash = new HashMap<Long, GenericScore>();
	}
	public synchronized GenericScore removeScoreForUser(long lUserId){
		GenericScore returnScore = null;
		if(scoreHash.containsKey(lUserId)){
			returnScore = scoreHash.get(lUserId);
			// LinkedList.remove(Object) uses equals, and GenericScore does not override it, so
			// this removes the exact object held in the hash.
			list.remove(returnScore);
			scoreHash.remove(lUserId);
		}
		return returnScore;
	}
	public synchronized void removeLast(){
		int last = list.size()-1;
		if(last >= 0){
			removeScoreAt(last, true);
		}
	}
	/**
 	* remove the score at this index from the list
 	* and remove it from the Hash if 'removeFromHash' is true 
 	*/
	public synchronized void removeScoreAt(int i, boolean removeFromHash){
		GenericScore score = list.remove(i);
		// With removeFromHash false the hash still maps the user to a score that is no longer
		// listed, so getIndexForUser then returns -1.
		if(score != null && removeFromHash == true){
			long lID = score.userId;
			if(scoreHash.containsKey(lID)){
				scoreHash.remove(lID);
			}
		}
	}
	/**
	 * sets the score in the hash without touching the list.
	 */
	public synchronized void setScoreWithoutList(GenericScore newScore, long lID){
		// The hash and list can disagree afterwards: getUserScore returns newScore while the list
		// rank still reflects the old entry.
		scoreHash.put(lID, newScore);
	}
	private synchronized void remove(long lID){
		// Finds the object through the hash, so only that exact object is removed from the list.
		GenericScore score = getUserScore(lID);
		if(score != null){
			try{
				list.remove(score);
				scoreHash.remove(score.userId);
			}catch(Exception e){}
		}
	}
	private synchronized void addAt(GenericScore score, int index){
		list.add(index, score);
		// put replaces any earlier hash entry for this user id.
		scoreHash.put(score.userId, score);
		
	}
	public synchronized int getIndex(GenericScore score){
		return list.indexOf(score);
	}
	public synchronized int getIndexForUser(long lUserId){
		int iIndex = -1;
		if(scoreHash.containsKey(lUserId)){
			GenericScore score = scoreHash.get(lUserId);
			iIndex = list.indexOf(score); 
		}
		return iIndex;
	}
	/**
	 * removes duplicate users from the list and refreshes the hash entries of the kept scores
	 */
	public synchronized void checkSanityWithHash(){
		System.out.println("checking sanityWithHash on SeedList");
		HashMap<Long, GenericScore> lidToScoreHash = new HashMap<Long, GenericScore>();
		long lScoreLID = 0;
		GenericScore listScore;
		int iRemoved = 0;
		for(int i=0; i<list.size(); i++){
			listScore = list.get(i);
			lScoreLID = listScore.userId;
			if(lidToScoreHash.containsKey(lScoreLID) == true){
				System.out.println("removed dupe User for LID("+lScoreLID+")");
				System.out.println("stored("+lidToScoreHash.get(lScoreLID)+")");
				System.out.println("listed("+listScore+")");
				list.remove(i);
				// Steps back because removal shifted the next element into slot i, and it must
				// still be checked.
				i--;
				iRemoved++;
			}else{
				scoreHash.put(lScoreLID, listScore);
				lidToScoreHash.put(lScoreLID, listScore);
			}
		}
		System.out.println("removed("+iRemoved+") dupes from seedList");
	}
	public synchronized int addSmart(GenericScore score){
		return addSmart(score, true);
	}
	/**
	 * Passing remove=false keeps any earlier entry for the user, so the list can then hold two
	 * entries for one id. The method returns the index the score was inserted at.
	 */
	public synchronized int addSmart(GenericScore score, boolean remove){
		if(remove){
			remove(score.userId);
		}
		int size = list.size();
		int iCheck = size/2;
		boolean bFound = false;
		//an empty list or a zero score needs no search
		if(size == 0 || score.score == 0){
			iCheck = 0;
			bFound = true;
			if(size == 0){
				iCheck = 0;
			}else{
				iCheck = size;
			}
		}
		//store the height of the newly added score
		long lThisHeight = score.score;
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = size;
		int iAdder = 0;
		//binary search over the list, which is sorted from highest to lowest score
		while(!bFound){
			// Searches the half-open range [low, high). E.g. for scores 500,300,100 and a new 200:
			// mid 1 (300) moves low to 2; mid 2 (100) moves high to 2; the search stops and the
			// score is inserted at 2.
			iCheck = (iHighestPossibleIndex+iLowestPossibleIndex)/2;
			GenericScore checkScoreObj = list.get(iCheck);
			if(checkScoreObj.score > lThisHeight){
				iLowestPossibleIndex = iCheck+1;
				iAdder = 1;
			}else if(checkScoreObj.score < lThisHeight){
				iHighestPossibleIndex = iCheck;
				iAdder = 0;
			}else{
				// An equal score stops the search, and the new score goes at that index, ahead of
				// the equal one.
				bFound = true;
			}
			if(iHighestPossibleIndex <= iLowestPossibleIndex){
				bFound = true;
			}
		}
		// The adder is 1 when the last probe was higher than the new score, so the insert lands
		// just after it. E.g. inserting 50 into 500,300,100 gives 2+1=3, the end.
		iCheck += iAdder;
		addAt(score, iCheck);
		return iCheck;
	}
	/**
	 * inserts the score by scanning up from the end of the list
	 */
	public synchronized int addFromBottom(GenericScore score){
		int iIndex = -1;
		try{
			remove(score.userId);
			iIndex = list.size()-1;
			GenericScore checkScore = null;
			if(iIndex >= 0){
				checkScore = list.get(iIndex);
			}
			// Moves up only while the new score is strictly greater, so ties are placed after
			// existing equal scores. E.g. 300 into 500,300,100 lands at index 2. On an empty list
			// the index goes from -1 to 0.
			while(iIndex >= 0 && score.score > checkScore.score){
				if(--iIndex >= 0){
					checkScore = list.get(iIndex);
				}
			}
			addAt(score, ++iIndex);
		}catch(Exception e){
			System.out.println(e.toString());
			e.printStackTrace();
			// Any failure reports -1 rather than an index.
			iIndex = -1;
		}
		return iIndex;
	}
	/**
	 * returns the index at which this score would be inserted, without adding it
	 */
	public synchronized int findNearestRankSmart(GenericScore score){
		int size = list.size();
		int iCheck = size/2;
		boolean bFound = false;
		//an empty list or a zero score needs no search
		if(size == 0 || score.score == 0){
			iCheck = 0;
			bFound = true;
			if(size == 0){
				iCheck = 0;
			}else{
				iCheck = size;
			}
		}
		//store the height of the score to look up
		long lThisHeight = score.score;
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = size;
		int iAdder = 0;
		//binary search over the list, which is sorted from highest to lowest score
		while(!bFound){
			iCheck = (iHighestPossibleIndex+iLowestPossibleIndex)/2;
			GenericScore checkScoreObj = list.get(iCheck);
			if(checkScoreObj.score > lThisHeight){
				iLowestPossibleIndex = iCheck+1;
				iAdder = 1;
			}else if(checkScoreObj.score < lThisHeight){
				iHighestPossibleIndex = iCheck;
				iAdder = 0;
			}else{
				bFound = true;
			}
			if(iHighestPossibleIndex <= iLowestPossibleIndex){
				bFound = true;
			}
		}
		iCheck += iAdder;
		return iCheck;
	}
	/**
	 * returns the current number of scores in the underlying list
	 */
	public int size(){
		// Not synchronized, so the value can be stale while another thread is adding.
		return list.size();
	}
	public synchronized GenericScore getScoreAtIndex(int i){
		if(i >= 0 && i<list.size()){
			// LinkedList.get walks the nodes, so the cost grows with the index.
			return list.get(i);
		}
		return null;
	}
	public synchronized GenericScore getUserScore(long userId){
		return scoreHash.containsKey(userId) ? scoreHash.get(userId) : null;
	}
	public Iterator<GenericScore> iterator(){
		// Returns the live list iterator. Callers that iterate while other threads modify the list
		// should hold the instance lock, as putIntoStream does.
		return list.iterator();
	}
	public void putIntoStream(DataOutputStream dataOut) throws Exception{
		synchronized(this){
			Iterator<GenericScore> scoresItr = iterator();
			int count = size();
			// Layout: a 4-byte count, then 16 bytes per entry (user id, then score) in rank order.
			dataOut.writeInt(count);
			GenericScore score;
			while(scoresItr.hasNext()){
				score = scoresItr.next();
				dataOut.writeLong(score.userId);
				dataOut.writeLong(score.score);
			}
		}
	}
	public synchronized void clear(){
		list.clear();
		scoreHash.clear();
	}
	public void getFromStream(DataInputStream dataIn) throws Exception{
		synchronized(this){
			// Existing entries are discarded first, so a read that fails partway leaves only the
			// entries read so far.
			list.clear();
			scoreHash.clear();
			int count = dataIn.readInt();
			for(int i=0; i<count; i++){
				long lUserId = dataIn.readLong();
				long lScore = dataIn.readLong();
				GenericScore score = new GenericScore(lUserId, lScore);
				// Inserting through addSmart re-sorts the entries and keeps only the last entry
				// for any repeated user id.
				addSmart(score);
			}
		}
	}
	public void testFill(){
		for(int i=10000; i>=0; i--){
			// Adds users 10000 down to 0 with score id*100; user 0 scores zero and takes the
			// append-at-end path.
			GenericScore score = new GenericScore(i, i*100);
			addSmart(score);
		}
	}
	/**
	 * Demo: fills 101 entries, prints the ranking, then removes the lowest entry twice, printing
	 * the list after each removal.
	 */
	public static void main(String[] args){
		GenericScoreList list = new GenericScoreList();
		
		
		GenericScore score = null;
		int size = 0;
		
		
		int iTries = 100;
		for(int i=iTries; i>=0; i--){
			score = new GenericScore(i, i*100);
			list.addSmart(score);
			System.out.println("is the score for player("+i+") in the list?("+list.getUserScore(i)+")");
		}
		
		size = list.size();
		for(int i=0; i<size; i++){
			score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.score+"), name("+score.userId+")");
		}
		System.out.println("remove one...");
		list.removeLast();
		size = list.size();
		for(int i=0; i<size; i++){
			score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.score+"), name("+score.userId+")");
		}
		System.out.println("remove one more...");
		list.removeLast();
		size = list.size();
		for(int i=0; i<size; i++){
			score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.score+"), name("+score.userId+")");
		}
	}
}
