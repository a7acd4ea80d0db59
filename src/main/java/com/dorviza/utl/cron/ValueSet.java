/*
 * Mutable pair of public ints, value and pos, with no behaviour.
 */
package com.dorviza.utl.cron;

class ValueSet {
	public int value;
	public int pos;
}
