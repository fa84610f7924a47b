/*
 * Checked exception that carries an IabResult, whose text becomes the exception message.
 */
package com.evvovan.billing;

public class IabException extends Exception {
	private final IabResult result;

	public IabException(IabResult result) {
		super(result.toString());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
