/*
 * Declares a class with no fields or methods beyond an empty no-argument constructor.
 */
package com.braviro.android.betonanything.server;

public class BetMaster extends Object {
	public BetMaster() {

	}
}
