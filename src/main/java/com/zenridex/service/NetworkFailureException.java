/*
 * Wraps a network failure as an int message id, such as a string resource, optionally chained to
 * the IOException that caused it.
 */
package com.zenridex.service;

import java.io.IOException;

public class NetworkFailureException extends Exception {
	private static final long serialVersionUID = 1L;

	private int mMessageId;
	public NetworkFailureException(int messageId) {
		mMessageId = messageId;
	}
	public NetworkFailureException(int messageId, IOException e) {
		super(e);
		mMessageId = messageId;
	}

	public int getMessageId() {
		return mMessageId;
	}
}
