/*
 * Checks several small model classes: account streaming in both the current and a version 1
 * layout, the prize pool's exact per-pool counts even when its random source returns
 * Integer.MIN_VALUE, the message log's text and HTML output, the chatter filter, and the prize
 * table printout. Streams are written to a byte buffer and read back through in(). Prize pools are
 * checked by drawing exactly TOTAL_TICKETS times per pool.
 */
package com.braviro.android;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import org.junit.Test;

public class ModelBitsTest {
	static DataInputStream in(ByteArrayOutputStream bo){
		// Takes a snapshot of the bytes written so far; anything written to bo later is not seen
		// by this reader.
		return new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
	}

	// L3: version 1 round trip, mangled stream reads as null
	@Test public void accountStreamsAndMangledReadsNull() throws Exception {
		ABPAccount a = new ABPAccount();
		a.setName("Rose");
		a.setItemCount(ABPAccount.UPGRADE_NO_ADS, 1);
		a.setItemCount(15, 7);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		a.putIntoStream(new DataOutputStream(bo), false);
		// The same account is written a second time with the flag true; the last read below
		// expects that copy to come back as null once the first copy has been read in full.
		a.putIntoStream(new DataOutputStream(bo), true);
		DataInputStream din = in(bo);
		ABPAccount b = ABPAccount.getFromStream(din, null);
		assertEquals("Rose", b.getName());
		assertEquals(1, b.getItemCount(ABPAccount.UPGRADE_NO_ADS));
		assertEquals(7, b.getItemCount(15));
		assertNull(ABPAccount.getFromStream(din, new ABPAccount()));
	}

	// more upgrade counts than the array grows it; fewer leave the rest as they were
	@Test public void accountV1GrowsAndKeepsUnreadCounts() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		// Version 1 layout as written here: int 1, the name, a count, then that many ints; with
		// count 40 and value i * 3, index 39 holds 117 and index 16 holds 48.
		out.writeInt(1); out.writeUTF("Big"); out.writeInt(40);
		for(int i = 0; i < 40; i++) out.writeInt(i * 3);
		// The second record carries one count only, so reading it into a changes index 0 to 9
		// while index 39 keeps 117, and the same object comes back.
		out.writeInt(1); out.writeUTF("Few"); out.writeInt(1); out.writeInt(9);
		DataInputStream din = in(bo);
		ABPAccount a = ABPAccount.getFromStream(din, null);
		assertEquals(40, a._upradesPurchased.length);
		assertEquals(117, a.getItemCount(39));
		assertEquals(48, a.getItemCount(16));
		assertSame(a, ABPAccount.getFromStream(din, a));
		assertEquals("Few", a.getName());
		assertEquals(9, a.getItemCount(0));
		assertEquals(117, a.getItemCount(39));
	}

	static void drawPool(PrizeMaster pm){
		int[] got = new int[PrizeMaster.PRIZES.length];
		int none = 0, total = 0;
		for(int i = 0; i < PrizeMaster.TOTAL_TICKETS; i++){
			int p = pm.getPrize();
			// A negative result means the ticket won nothing; anything else indexes a PRIZES row.
			if(p < 0) none++; else got[p]++;
		}
		for(int t = 0; t < got.length; t++){
			int want = (Integer)PrizeMaster.PRIZES[t][PrizeMaster.PRIZES_ODDS];
			assertEquals("prize " + t, want, got[t]);
			total += want;
		}
		// Tickets not claimed by any row's odds must be exactly the no-prize draws.
		assertEquals(PrizeMaster.TOTAL_TICKETS - total, none);
	}

	// L6: every pool of 100,000 draws holds exactly the table's counts
	@Test public void prizePoolsFillExactCounts(){
		PrizeMaster pm = new PrizeMaster();
		drawPool(pm);
		// The second pool only passes if the pool refills after its TOTAL_TICKETS draws.
		drawPool(pm);
	}

	// Math.abs(Integer.MIN_VALUE) is negative; the shuffle must still fill the pool's exact counts
	@Test public void prizeShuffleSurvivesMinValueDraw() throws Exception {
		PrizeMaster pm = new PrizeMaster();
		java.lang.reflect.Field f = PrizeMaster.class.getDeclaredField("_random");
		f.setAccessible(true);
		// The seeded subclass returns Integer.MIN_VALUE on calls 0, 7, 14 and so on, so the very
		// first nextInt already hits it.
		f.set(pm, new Random(5){
			int calls;
			@Override public int nextInt(){ return calls++ % 7 == 0 ? Integer.MIN_VALUE : super.nextInt(); }
		});
		drawPool(pm);  // its first draw shuffles again with these numbers
	}

	// L7
	@Test public void messageLogTextAndHtml(){
		MessageLog log = new MessageLog();
		log.add("hello", "s1");
		log.add("<b>hi</b>", "s2");
		assertEquals(2, log.getCount());
		assertEquals("s1: \"hello\"\ns2: \"<b>hi</b>\"\n", log.toString());
		// The HTML form adds <br> after each newline and leaves the markup in the text as it is.
		assertEquals("s1: \"hello\"\n<br>s2: \"<b>hi</b>\"\n<br>", log.toStringHTML());
		log.clear();
		assertEquals("", log.toStringHTML());
	}

	// L8
	@Test public void chatterFilterReturnsSamePost(){
		ChatterPost post = new ChatterPost(1, 2, "Ann", "icon", "game", "flag", "hi", 3, 4);
		assertSame(post, new ChatterFilterV1().filter(post));
	}

	// P4: the week prize fills 1 ticket per pool, so 3.5 pools show it 3 or 4 times, once per full pool
	@Test public void prizeMainPrintsWeekPrizeOncePerPool(){
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// System.out is restored in finally so that a failing main still leaves later tests
		// printing normally.
		try{ PrizeMaster.main(new String[0]); }finally{ System.setOut(old); }
		int[] perPool = new int[4];
		int lines = 0;
		for(String line : buf.toString().split("\n")){
			if(!line.endsWith(", is the week of overdose")) continue;
			lines++;
			// Characters from index 8 up to the first comma are parsed as a draw number; dividing
			// by TOTAL_TICKETS gives its pool, so draw 150000 counts for pool 1 at 100,000 tickets
			// per pool.
			perPool[Integer.parseInt(line.substring(8, line.indexOf(','))) / PrizeMaster.TOTAL_TICKETS]++;
		}
		assertTrue("lines " + lines, lines == 3 || lines == 4);
		// Only the three full pools are checked; the half pool may show the prize zero times or
		// once.
		assertArrayEquals(new int[]{1, 1, 1}, java.util.Arrays.copyOf(perPool, 3));
	}
}
