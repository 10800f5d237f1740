/*
 * Stores a player's display name and a count for each upgrade slot, indexed by the UPGRADE_
 * constants, and moves both through data streams. Each record begins with a version int:
 * getFromStream reads it and passes version 1 to getFromV1Stream, returning null for any other
 * value. putIntoStream either writes a full version 1 record or only the int -1. A reader given
 * that -1 gets null back.
 */
package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

public class ABPAccount {

	public static final int UPGRADE_BALLS = 0;
	public static final int UPGRADE_STARTING_LEVELS = 1;
	public static final int UPGRADE_PADDLE_SIZE = 2;
	public static final int UPGRADE_NO_ADS = 3;
	public static final int UPGRADE_IMMUNITIES = 4;
	public static final int UPGRADE_MULTI_SHOT = 5;
	
	public static final int MAX_UPGRADES = 16;
	/**
	 * Per-upgrade counts, starting at MAX_UPGRADES zeros; reading a stream can lengthen the array
	 * but never shortens it.
	 */
	public int [] _upradesPurchased;
	public String _sName;
	
	public ABPAccount(){
		_upradesPurchased = new int[MAX_UPGRADES];
		_sName = "Anonymous";
	}
	public String getName(){
		return _sName;
	}
	public void setName(String sName){
		this._sName = sName;
	}
	public static ABPAccount getFromStream(DataInputStream dataIn, ABPAccount account) throws Exception{
		if(account == null){
			account = new ABPAccount();
		}
		int version = dataIn.readInt();
		// The version number selects the layout; an unknown version discards the account object
		// and yields null.
		switch(version){
			case 1:
				account = getFromV1Stream(dataIn, account);
				break;
			default:
				account = null;
		}
		return account;
	}
	public static ABPAccount getFromV1Stream(DataInputStream dataIn, ABPAccount account) throws Exception{
		account._sName = dataIn.readUTF();
		// A zero or negative count reads no entries and leaves the existing counts in place.
		int iNumUpgrades = dataIn.readInt();
		int[] upgrades = account._upradesPurchased;
		for(int i=0; i<iNumUpgrades; i++){
			if(i >= upgrades.length){
				// Grows to the smaller of the stream's count and max(16, twice the current
				// length); e.g. length 16 with 40 entries grows to 32, then at i=32 to 40.
				int iGrown = (int)Math.min((long)iNumUpgrades, Math.max((long)MAX_UPGRADES, (long)upgrades.length*2));
				upgrades = Arrays.copyOf(upgrades, iGrown);
			}
			upgrades[i] = dataIn.readInt();
		}
		account._upradesPurchased = upgrades;
		return account;
	}
	public synchronized void putIntoV1Stream(DataOutputStream dataOut) throws Exception{
		dataOut.writeInt(1);
		dataOut.writeUTF(_sName);
		// The full array length is written so getFromV1Stream reads back the same number of ints.
		dataOut.writeInt(_upradesPurchased.length);
		for(int i=0; i<_upradesPurchased.length; i++){
			dataOut.writeInt(_upradesPurchased[i]);
		}
	}
	public synchronized void putIntoStream(DataOutputStream dataOut, boolean bMangle) throws Exception{
		if(bMangle==true){
			// Only the marker is written, so getFromStream will return null for this record.
			dataOut.writeInt(-1);
		}else{
			putIntoV1Stream(dataOut);
		}
	}
	public void setItemCount(int item, int count){
		// item must lie within the array's current length, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		_upradesPurchased[item] = count;
	}
	public int getItemCount(int item){
		return _upradesPurchased[item];
	}
}
