/*
 * Stand-in for the maker's commons library (de.ei.commons), which can't be had here: only the
 * members that this library calls.
 */
package de.ei.commons.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message text of the exception
	 */
	public BaseException(String message){
		super(message);
	}

	/**
	 * @param message text of the exception
	 * @param cause the exception which caused this one
	 */
	public BaseException(String message, Throwable cause){
		super(message, cause);
	}
}
