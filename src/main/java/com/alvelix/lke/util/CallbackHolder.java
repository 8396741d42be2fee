/*
 * Declares an empty nested Callback marker interface with no methods.
 */
package com.alvelix.lke.util;

public class CallbackHolder {
	public interface Callback { 
	}  
}
