/*
 * Builds a deck of TOTAL_TICKETS slots. Each prize type fills as many random slots as its count in
 * PRIZES, and every other slot holds -1, meaning no prize. getPrize hands out the slots in order
 * and reshuffles once it passes the end. Every method that touches the deck is synchronized.
 */
package com.braviro.android;

import java.util.Random;

public class PrizeMaster {
	public static final int TOTAL_TICKETS = 100000;
	
	public static final int PRIZE_TYPE_1CM = 0;
	public static final int PRIZE_TYPE_1AUTO_WATER = 1;
	public static final int PRIZE_TYPE_1FERTILIZER = 2;
	public static final int PRIZE_TYPE_1SUPER_FERTILIZER = 3;
	public static final int PRIZE_TYPE_10CM = 4;
	public static final int PRIZE_TYPE_5AUTO_WATER = 5;
	public static final int PRIZE_TYPE_24HOURS_WATER_OVERDOSE = 6;
	public static final int PRIZE_TYPE_5SUPER_FERTILIZER = 7;
	public static final int PRIZE_TYPE_50CM = 8;
	public static final int PRIZE_TYPE_5AUTO_WATER_ON_ALL = 9;
	public static final int PRIZE_TYPE_500CM = 10;
	public static final int PRIZE_TYPE_5SUPER_FERTILIZER_ON_ALL = 11;
	public static final int PRIZE_TYPE_24HR_SUN_OVERDOSE_AND_AUTO_WATER = 12;
	public static final int PRIZE_TYPE_1FRIEND_SLOT = 13;
	public static final int PRIZE_TYPE_5_PERCENT_HEIGHT = 14;
	
	public static final int PRIZE_TYPE_1_WEEK_OF_WARP_AND_OVERDOSE = 15;
	
	public static final int PRIZES_ODDS = 0;
	public static final int PRIZES_DESCRIPTION = 1;
	
	/**
	 * Rows are indexed by the PRIZE_TYPE constants; column 0 is how many of the 100000 tickets
	 * carry that prize, column 1 its text. The counts add up to 3686 winning tickets. A count of 0
	 * means that type is never dealt.
	 */
	public static final Object[][] PRIZES =
			{
				 {2000, "+1cm of height"},
				 {500, "+1 auto-water"},
				 {500, "+1 fertilizer"},
				 {200, "+1 super-fertilizer"},
				 {200, "+10cm of height"},
				 {100, "+5 auto-water"},
				 {50, "24 hours of water overdose"},
				 {50, "+5 super fertilizer"},
				 {50, "+50cm of height"},
				 {0, "+5 auto-water on all flowers"},
				 {15, "+500cm of height"},
				 {0, "+5 super-fertilizer on all flowers"},
				 {10, "24 hours of sun overdose"},
				 {8, "+1 friend slots"},
				 {2, "+5% flower height"},
				 {1, "7 days of warp, sun overdose, water overdose"},
			};
	/**
	 * Seeded from the clock, so each run deals a different order.
	 */
	private Random _random = new Random(System.currentTimeMillis());
	private int _allPrizesList[] = new int[TOTAL_TICKETS];
	/**
	 * Starts past the end, so the first getPrize wraps to 0 and reshuffles, replacing the deck
	 * built in the constructor.
	 */
	private int _allPrizesLastUsedIndex = TOTAL_TICKETS;
	public PrizeMaster(){
		shufflePrizes();
	}
	public synchronized void shufflePrizes(){
		System.out.println("shuffle");
		for(int i=0; i<TOTAL_TICKETS; i++){
			_allPrizesList[i] = -1;
		}
		int iNextIndex = 0;
		int iRemainingForThisPrize = 0;
		for(int iPrizeType=0; iPrizeType<PRIZES.length; iPrizeType++){
			iRemainingForThisPrize = (Integer)PRIZES[iPrizeType][PRIZES_ODDS];
			while(iRemainingForThisPrize > 0){
				// nextInt()%100000 lies in -99999..99999, and abs maps it into 0..99999.
				iNextIndex = Math.abs(_random.nextInt()%TOTAL_TICKETS);
				// Moves forward, wrapping at the end, to the next empty slot. This ends only while
				// the total count is at most TOTAL_TICKETS.
				while(_allPrizesList[iNextIndex] >= 0){
					iNextIndex++;
					iNextIndex %= TOTAL_TICKETS;
				}
				_allPrizesList[iNextIndex] = iPrizeType;
				iRemainingForThisPrize--;
			}
		}
	}
	
	public synchronized int getPrize(){
		//get next prize from the list and increment the location and check bounds
		_allPrizesLastUsedIndex++;
		if(_allPrizesLastUsedIndex >= TOTAL_TICKETS){
			_allPrizesLastUsedIndex = 0;
			shufflePrizes();
		}
		// Returns a prize type index, or -1 for a losing ticket. After a reshuffle the first slot
		// dealt is 0.
		return _allPrizesList[_allPrizesLastUsedIndex];	
	}	
	public void printTicketList(){
		for(int i=0; i<TOTAL_TICKETS; i++){
			if(_allPrizesList[i] >= 0){
				System.out.println("["+i+"] = "+PRIZES[_allPrizesList[i]][PRIZES_DESCRIPTION]);
			}else{
				System.out.println("["+i+"]");
			}
		}
	}
	public static void main(String args[]){
		PrizeMaster prize = new PrizeMaster();
		// emulate 3.5 sets of prizes
		for(int i=0; i<(TOTAL_TICKETS*3.5) ; i++){
			int iPrize = prize.getPrize();
			if(iPrize == PRIZE_TYPE_1_WEEK_OF_WARP_AND_OVERDOSE){
				System.out.println("ticket #"+i+", is the week of overdose");
			}
		}
	}
}
