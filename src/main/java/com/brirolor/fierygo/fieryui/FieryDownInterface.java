/*
 * Callback contract with one no-argument method, fieryDown, for implementers.
 */
package com.brirolor.fierygo.fieryui;

public interface FieryDownInterface {
	public void fieryDown ();
}
