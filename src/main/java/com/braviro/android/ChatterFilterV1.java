package com.braviro.android;

/**
 * Returns the same instance, so changes to the result also change the input.
 */
public class ChatterFilterV1 implements ChatterFilter{
	/**
	 * returns the post unchanged
	 */
	public ChatterPost filter(ChatterPost post){
		return post;
	}
}
