package com.albeBex;

import android.util.Pair;

/*
A {@code Pair} whose values can be reassigned:
its public first and second fields hide the final ones of the parent {@code Pair}
 */
public class ResetablePair<F,S> extends Pair<F,S> {
	public F first;
	public S second;

	public ResetablePair(F val1,S val2){
		super(val1,val2);

		// These fields hide Pair's final ones. Pair's equals and hashCode keep using the
		// constructor values even after these fields are reassigned.
		this.first= val1;
		this.second= val2;
	}
}// end class ResetablePair
