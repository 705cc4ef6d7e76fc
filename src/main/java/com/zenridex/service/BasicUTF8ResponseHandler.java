/*
 * Changes only how the response body is turned into a String; status handling is left to the
 * parent handler.
 */
package com.zenridex.service;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Gives the response body as text read as UTF-8, whatever charset the response names. As with
 * BasicResponseHandler, a status of 300 or more throws.
 */
public class BasicUTF8ResponseHandler extends BasicResponseHandler {
	@Override
	public String handleEntity(HttpEntity entity) throws IOException {
		// HTTP.UTF_8 is the constant for the charset name UTF-8, passed to EntityUtils.toString
		// with the entity.
		return EntityUtils.toString(entity, HTTP.UTF_8);
	}
}
