/*
 * Declares an empty class with no fields, holding only a no-argument constructor that does
 * nothing.
 */
package com.braviro.android.betonanything.common;

public class BettingProfile extends Object {
	
	public BettingProfile() {
		
	}
}
