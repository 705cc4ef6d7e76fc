/*
 * Discards each HTTP response and yields null, for requests whose reply nobody reads.
 */
package com.zenridex.service;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class NullResponseHandler implements ResponseHandler<Object> {
	public NullResponseHandler() {
	}

	/**
	 * Always just return null from the response handler.
	 */
	@Override
	public Object handleResponse(HttpResponse response) throws ClientProtocolException,
			IOException {
		// The body is left unread, and a null here looks the same as executeRequest giving up.
		return null;
	}
}
