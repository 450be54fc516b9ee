/*
 * Two public, mutable fields; only this package can construct one, as MultiMap's iterator does
 * with key first, value second.
 */
package com.dalberex.internal.session;

/**
 * Holds two associated objects.
 */
public class Pair {
	public Object first;
	public Object second;

	/**
	 * Constructor taking two objects to make this an object holding two
	 * associated objects. Note that no null checking is done here.
	 */
	Pair(Object firstValue, Object secondValue) {
		first = firstValue;
		second = secondValue;
	}
}
