/*
 * A mutable pair of two public fields with no constructor arguments.
 */
package com.alravik.urinecheck;

    public class  Pair<T1, T2> { 
	
	public T1 first;
	public T2 second;
}
