package com.zenridex.service;

import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Builds a Drawable straight from the response body, using the Content-type only to form the
 * source name.
 */
public class ImageResponseHandler implements ResponseHandler<Drawable> {

	/**
	 * Create a Drawable from the content type of the response header and an InputStream for the
	 * response body.
	 */
	@Override
	public Drawable handleResponse(HttpResponse response) throws ClientProtocolException,
			IOException {
        String type = null;
        Header typeHeader = response.getFirstHeader("Content-type");
        if (typeHeader != null) {
        	type = typeHeader.getValue();
        }
        
        if (type == null) {
        	// Assume it is some sort of image if we cannot determine it
        	type = "gif";
        } else if (type.contains("/")) {
        	// Keeps only the subtype, e.g. "image/png" becomes "png", so the source name below
        	// reads "icon.png".
        	type = type.substring(type.indexOf('/') + 1);
        }

        return Drawable.createFromStream(response.getEntity().getContent(), "icon." + type);
    }
}
