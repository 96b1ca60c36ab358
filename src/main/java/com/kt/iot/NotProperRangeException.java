/*
 * Checked exception for a row limit or page number outside its allowed range.
 */
package com.kt.iot;

public class NotProperRangeException extends Exception {

	public NotProperRangeException() {
	}
	
	public NotProperRangeException(String msg) {
		super(msg);
	}
	
}
