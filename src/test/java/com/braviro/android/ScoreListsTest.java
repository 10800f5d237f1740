/*
 * Exercises the two sorted user lists: GenericScoreList, ordered by score highest first, and
 * SortedFriendsList, ordered by name. Each keeps an ordered list next to a per-user hash. The
 * tests check that adds, rank lookups and removals keep the two in step, and that the variants
 * taking false and the WithoutList setters let them drift apart. They also check that
 * checkSanityWithHash brings the list back to one entry per user. Stream round trips and each
 * class's main printout, captured by runMain, are checked as well.
 */
package com.braviro.android;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class ScoreListsTest {
	static GenericScore gs(long id, long score){ return new GenericScore(id, score); }
	/**
	 * Every friend entry gets zeros and true for its other fields; only the id and name matter to
	 * these tests.
	 */
	static FriendName fn(long id, String name){ return new FriendName(id, name, 0, 0, 0, 0, true); }

	static String runMain(Runnable main){
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// The old stream is put back even if main throws.
		try{ main.run(); }finally{ System.setOut(old); }
		return buf.toString();
	}

	// L4: sorted highest first, one entry per user, rank and remove keep list and hash together
	@Test public void scoreListSortsRanksAndRemoves(){
		GenericScoreList l = new GenericScoreList();
		// Each user id equals its score, so the list reads 90, 70, 50, 30, 10.
		for(long s : new long[]{50, 10, 90, 30, 70}) l.addSmart(gs(s, s));
		// A second add for user 10 replaces the old 10 and lands between 70 and 50, and addSmart
		// returns that index.
		assertEquals(2, l.addSmart(gs(10, 60)));      // user 10 moves up, listed once
		assertEquals(5, l.size());
		long[] want = {90, 70, 60, 50, 30};
		for(int i = 0; i < 5; i++) assertEquals(want[i], l.getScoreAtIndex(i).score);
		assertEquals(2, l.getIndexForUser(10));
		// A score of 55 would sit after 90, 70 and 60, giving rank 3.
		assertEquals(3, l.findNearestRankSmart(gs(99, 55)));
		assertEquals(5, l.size());                    // rank lookup adds nothing
		assertEquals(60, l.removeScoreForUser(10).score);
		assertEquals(-1, l.getIndexForUser(10));
		assertNull(l.removeScoreForUser(10));
		// The lowest entry, user 30, leaves both the list and the hash.
		l.removeLast();
		assertNull(l.getUserScore(30));
		assertEquals(3, l.size());
	}

	@Test public void scoreListBottomAddZeroScoreAndTies(){
		GenericScoreList l = new GenericScoreList();
		assertEquals(0, l.addFromBottom(gs(1, 40)));     // returns the insertion index
		assertEquals(1, l.addFromBottom(gs(2, 20)));
		assertEquals(0, l.addFromBottom(gs(3, 99)));     // new top
		// Equal scores keep arrival order: 99, 40 (user 1), 40 (user 4), 20.
		assertEquals(2, l.addFromBottom(gs(4, 40)));     // tie goes after the older 40
		assertEquals(1, l.getIndexForUser(1));
		assertEquals(2, l.getIndexForUser(4));
		assertEquals(4, l.addSmart(gs(5, 0)));          // zero score goes straight to the end
		// A zero score ranks after the existing zero, at the list's size.
		assertEquals(5, l.findNearestRankSmart(gs(6, 0)));
		l.removeLast();
		l.removeLast();
		// Removing the two lowest leaves 99, 40, 40 with user 3 still on top.
		assertEquals(0, l.getIndexForUser(3));
		assertEquals(3, l.size());
		new GenericScoreList().removeLast();              // empty: no throw
	}

	// list and hash out of step, then repaired
	@Test public void scoreListHashOnlyEntriesAndDupes(){
		GenericScoreList l = new GenericScoreList();
		// setScoreWithoutList fills only the hash, so the user has a score but no index.
		l.setScoreWithoutList(gs(7, 5), 7);
		assertEquals(5, l.getUserScore(7).score);
		assertEquals(-1, l.getIndexForUser(7));
		l.addSmart(gs(1, 10));
		// With false the entry leaves the list but stays in the hash.
		l.removeScoreAt(0, false);
		assertEquals(0, l.size());
		assertNotNull(l.getUserScore(1));
		// With false no earlier entry of the same user is removed, so all three stay listed.
		l.addSmart(gs(2, 30), false);
		l.addSmart(gs(2, 20), false);
		l.addSmart(gs(2, 10), false);                 // back-to-back dupes
		assertEquals(3, l.size());
		l.checkSanityWithHash();
		// One entry for user 2 remains, with score 30; user 1, still only in the hash, is not put
		// back into the list.
		assertEquals(1, l.size());
		assertEquals(30, l.getUserScore(2).score);
	}

	@Test public void scoreListStreamRoundTrip() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		GenericScoreList l = new GenericScoreList();
		l.addSmart(gs(1, 10));
		l.addSmart(gs(2, 30));
		// Writes l's two records, 30 then 10, ahead of the hand-made record below.
		l.putIntoStream(out);
		// an unsorted stream with a repeated user: re-sorted, last record kept
		out.writeInt(3);
		// Each record is a user id then a score, as the assertions show: user 1 with 5, user 2
		// with 8, then user 1 again with 9.
		for(long v : new long[]{1, 5, 2, 8, 1, 9}) out.writeLong(v);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		GenericScoreList r = new GenericScoreList();
		r.addSmart(gs(9, 99));
		// Reading replaces what r held, so user 9 is gone afterwards.
		r.getFromStream(in);
		assertEquals(2, r.size());
		assertNull(r.getUserScore(9));
		assertEquals(0, r.getIndexForUser(2));
		assertEquals(10, r.getScoreAtIndex(1).score);
		r.getFromStream(in);
		assertEquals(2, r.size());
		// User 1's later score 9 wins and sorts above user 2's 8.
		assertEquals(9, r.getScoreAtIndex(0).score);
		assertEquals(1, r.getScoreAtIndex(0).userId);
		assertEquals(8, r.getScoreAtIndex(1).score);
	}

	// L5
	@Test public void friendListSortsByNameRanksAndRemoves(){
		SortedFriendsList f = new SortedFriendsList();
		String[] names = {"mia", "bob", "zed", "al"};
		// Ids 10 to 13 get mia, bob, zed and al, sorted as al, bob, mia, zed.
		for(int i = 0; i < 4; i++) f.addSmart(fn(10 + i, names[i]));
		assertEquals(1, f.addSmart(fn(1, "ann")));
		// Renaming user 1 from ann to bo keeps index 1, since bo is a prefix of bob and sorts
		// before it.
		assertEquals(1, f.addSmart(fn(1, "bo")));     // user 1 renamed, listed once
		String[] want = {"al", "bo", "bob", "mia", "zed"};
		for(int i = 0; i < 5; i++) assertEquals(want[i], f.getScoreAtIndex(i).sName);
		assertEquals(1, f.getIndexForUser(1));
		// kim would follow al, bo and bob, giving rank 3.
		assertEquals(3, f.findNearestRankSmart(fn(2, "kim")));
		assertEquals(5, f.size());
		assertEquals("bo", f.removeNameForUser(1).sName);
		assertNull(f.removeNameForUser(1));
		assertEquals(-1, f.getIndexForUser(1));
		f.removeLast();
		// After bo and then the last entry, zed, are removed, mia is at the end.
		assertEquals("mia", f.getScoreAtIndex(f.size() - 1).sName);
	}

	@Test public void friendListBottomAddEmptyNameAndHashOnly(){
		SortedFriendsList f = new SortedFriendsList();
		assertEquals(0, f.addFromBottom(fn(1, "m")));
		assertEquals(0, f.addFromBottom(fn(2, "a")));
		// An equal name goes after the older one: a, m (user 1), m (user 3).
		assertEquals(2, f.addFromBottom(fn(3, "m")));   // equal name goes after
		assertEquals(2, f.getIndexForUser(3));
		assertEquals(0, f.addSmart(fn(4, null)));       // empty name sorts first
		// An empty name ranks the same as a null one, at index 0.
		assertEquals(0, f.findNearestRankSmart(fn(5, "")));
		// Index 1 is user 2 (name a), right after the null name; false keeps its hash entry.
		f.removeNameAt(1, false);
		assertEquals(-1, f.getIndexForUser(2));
		assertNotNull(f.getUserName(2));
		f.setNameWithoutList(fn(6, "x"), 6);
		assertEquals(-1, f.getIndexForUser(6));
		f.addSmart(fn(1, "b"), false);
		f.addSmart(fn(1, "c"), false);                // back-to-back dupes
		f.checkSanityWithHash();
		// Three listed users remain, 4, 1 and 3, with user 1 named b; user 6 stays only in the
		// hash.
		assertEquals(3, f.size());
		assertEquals("b", f.getUserName(1).sName);
		assertNotNull(f.getUserName(6));
	}

	// P2
	@Test public void scoreListMainPrintsSortedThenRemoves(){
		String out = runMain(() -> GenericScoreList.main(new String[0]));
		String[] parts = out.split("remove one");
		assertEquals(3, parts.length);
		// The first part lists 101 entries, the top with 10000 seeds and the last with 0; each
		// later part has lost the lowest entry, name(0) and then name(1).
		assertTrue(parts[0].contains("[0] = seeds(10000), name(100)\n"));
		assertTrue(parts[0].contains("[100] = seeds(0), name(0)\n"));
		assertTrue(parts[1].endsWith("[99] = seeds(100), name(1)\n"));
		assertFalse(parts[1].contains("name(0)"));
		assertTrue(parts[2].endsWith("[98] = seeds(200), name(2)\n"));
		assertFalse(parts[2].contains("name(1)\n"));
	}

	// P3
	@Test public void friendListMainPrintsSortedThenRemoves(){
		String out = runMain(() -> SortedFriendsList.main(new String[0]));
		String[] parts = out.split("remove one");
		assertEquals(3, parts.length);
		// Names compare as strings, so name(10) sorts right after name(1) and before name(2).
		assertTrue(parts[0].contains("[0] = seeds(0), name(0)\n[1] = seeds(100), name(1)\n[2] = seeds(1000), name(10)\n"));
		assertTrue(parts[0].endsWith("[100] = seeds(9900), name(99)\n"));
		assertTrue(parts[1].endsWith("[99] = seeds(9800), name(98)\n"));
		assertTrue(parts[2].endsWith("[98] = seeds(9700), name(97)\n"));
	}
}
