/*
 * Contract for a step that takes a chat post and returns the post to use in its place.
 */
package com.braviro.android;

public interface ChatterFilter {
	public ChatterPost filter(ChatterPost chatPost);
}
