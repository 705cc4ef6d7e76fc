package com.zenridex.service;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;

import com.zenridex.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Commands go into one static queue that a single worker thread drains. The worker is created on
 * demand and clears mThread when the queue is empty.
 */
public class NetworkMgr extends Thread {

	private static final String ZENRIDEX_HOST = System.getProperty("zenridex.host", "https://www.zenridex.com/");
	private static final String USER_AGENT = "zenridex android/31";

	private static final int MAX_RETRY_ATTEMPTS = 6;
	private static final int MS_BETWEEN_RETRY_ATTEMPTS = 5000;

	private static BasicUTF8ResponseHandler mBasicUTF8ResponseHandler = new BasicUTF8ResponseHandler();
	private static ImageResponseHandler mImageResponseHandler = new ImageResponseHandler();
	private static NullResponseHandler mNullResponseHandler = new NullResponseHandler();

	// Holds commands to be sent to zenridex. Each enqueued command spawns a thread when
	// it is enqueued if no other thread was running.
	private static List<Command> mOutgoing =
		Collections.synchronizedList(new LinkedList<Command>());
	private static NetworkMgr mThread = null;
	private static HttpClient mHttpClient;

	private static class Command {
		private final HttpUriRequest request;
		private final Message responseReceiver;
		
		private Command(HttpUriRequest request, Message responseReceiver) {
			this.request = request;
			this.responseReceiver = responseReceiver;
		}
	}

	public static enum CommandType {CGI, MODULE};
	
	/**
	 * The caller sets wantImage; the worker fills either image or responseBody, and leaves the
	 * other null.
	 */
	public static class CommandResponse {
		public boolean wantImage;
		public Drawable image = null;
		public String responseBody = null;
	}

	/**
	 * Create and set up the initial HTTP client.
	 */
	static {
		HttpParams params = new BasicHttpParams();
		// Increase max total connections
		ConnManagerParams.setMaxTotalConnections(params, 10);
		
		// Increase default connection and socket timeouts
		HttpConnectionParams.setConnectionTimeout(params, 180000);
		// 180000 ms is 3 minutes each for connecting and for reading, so one attempt can block for
		// minutes.
		HttpConnectionParams.setSoTimeout(params, 180000);
		
		// Set the default encoding
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		
		// Don't send "Expect: 100-continue"
		HttpProtocolParams.setUseExpectContinue(params, false);
		
		// Set user agent
		HttpProtocolParams.setUserAgent(params, USER_AGENT);
		
		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		mHttpClient = new DefaultHttpClient(cm, params);
	}

	private static HttpUriRequest constructZenridexCommand(CommandType commandType, String name,
			String sessionKey, String clientId, HashMap<String, String> parameters) {
		// A null map is treated as no extra parameters.
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		
		// Create the request URI
		String url = ZENRIDEX_HOST + (commandType == CommandType.CGI ? "cmd/" : "mcmd/") + name;
		HttpPost request = new HttpPost(url);
		
		// Add parameters
		List <NameValuePair> parameterlist = new ArrayList<NameValuePair>();
		// clientId is sent only together with sessionKey. A clientId passed with a null sessionKey
		// is dropped.
		if (sessionKey != null) {
			parameterlist.add(new BasicNameValuePair("sessionKey", sessionKey));
			parameterlist.add(new BasicNameValuePair("clientId", clientId));
		}

		// HashMap order is unspecified, so the extra parameters follow sessionKey/clientId in no
		// fixed order.
		for (Map.Entry<String, String> element : parameters.entrySet()) {
	        parameterlist.add(new BasicNameValuePair(element.getKey(), element.getValue()));
	    }

		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run. If it did, the POST would go out with no body.
		try {
			request.setEntity(new UrlEncodedFormEntity(parameterlist, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e(NetworkMgr.class.getName(), "Could not set parameters for " + name, e);
		}
		
		return request;
	}

	/**
	 * Attempt to execute a command with retries. If the retries are exhausted, return null.
	 * 
	 * @param request
	 * @param responseHandler
	 * @return The result of responseHandler for the command or null.
	 * @throws NetworkFailureException 
	 */
	private static <T> T executeRequest(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws NetworkFailureException {
		// Up to 6 attempts. Only IOExceptions are retried, and each failure, including the last,
		// is followed by a 5 s wait, so an all-failing request adds 30 s on top of timeouts.
		for (int i = 1; i <= MAX_RETRY_ATTEMPTS; i++) {
			T result;
			try {
				result = mHttpClient.execute(request, responseHandler);
			} catch (IOException e) {
				// Exact class match: SSLException subclasses skip the certificate check below and
				// are retried like any network error.
				if (e.getClass().equals(SSLException.class)) {
					Throwable cause = e.getCause();
					// Only the chain SSLException -> CertificateException ->
					// CertPathValidatorException -> expired/not-yet-valid aborts at once. Any
					// other certificate failure is retried.
					if (cause instanceof CertificateException) {
						cause = cause.getCause();
						if (cause instanceof CertPathValidatorException) {
							cause = cause.getCause();
							if (cause instanceof CertificateExpiredException) {
								throw new NetworkFailureException(R.string.Security_certificate_expired, e);
							} else if (cause instanceof CertificateNotYetValidException) {
								throw new NetworkFailureException(R.string.Security_certificate_not_yet_valid, e);
							}
						}
					}
				}
				Log.e(NetworkMgr.class.getName(), "Attempt " + i + " for request \"" + request.getRequestLine()
						+ "\" failed: " + e.getLocalizedMessage());
				// An interrupt only cuts this wait short; the loop still goes on to the next
				// attempt.
				try {
					sleep(MS_BETWEEN_RETRY_ATTEMPTS);
				} catch (InterruptedException ie) {
				}
				continue;
			}
			
			return result;
		}
 	
		Log.e(NetworkMgr.class.getName(), "Request failed the maximum number of times, giving up");
		
		// Callers cannot tell this null from a handler that legitimately returned null.
		return null;
	}
	
	public static void queueCommand(CommandType commandType, String name) {
		queueCommand(commandType, name, null, null, null);
	}
	
	public static void queueCommand(CommandType commandType, String name,
			String sessionKey, String clientId) {
		queueCommand(commandType, name, sessionKey, clientId, null);
	}
	
	public static void queueCommand(CommandType commandType, String name,
			String sessionKey, String clientId, HashMap<String, String> parameters) {
		queueCommand(commandType, name, sessionKey, clientId, parameters, null);
	}
	
	/**
	 * Queue a command to send to the Zenridex servers. 
	 * @param commandType 
	 * @param name Name of the command
	 * @param sessionKey Session key. For new logins, pass null
	 * @param clientId The client ID. For new logins, pass null
	 * @param parameters Other HTTP parameters. May be null
	 * @param responseReceiver A Message containing a CommandResponse object as its obj field, or
	 * null if we don't care about the result
	 */
	public static void queueCommand(CommandType commandType, String name,
			String sessionKey, String clientId, HashMap<String, String> parameters, Message responseReceiver) {
		queueHttpRequest(constructZenridexCommand(commandType, name, sessionKey, clientId, parameters),
				responseReceiver);
	}

	/**
	 * Queue a HTTP GET request. The request will be relative to the root of the server.
	 * @param path Path of document to retrieve. 
	 * @param responseReceiver A Message object to have its obj field filled with the response. The
	 * obj field must be set to a CommandResponse object.
	 */
	public static void queueGetRequest(String path, Message responseReceiver) {
		assert responseReceiver != null;
		assert responseReceiver.obj != null;
		assert responseReceiver.obj instanceof CommandResponse;

		String url = ZENRIDEX_HOST + path;
		HttpGet request = new HttpGet(url);
		
		queueHttpRequest(request, responseReceiver);
	}
	
	private static void queueHttpRequest(HttpUriRequest request, Message responseReceiver) {
		// TODO: Check to see if exactly the same command already is queued.
		// The worker re-checks the queue size before each command, so commands added while it runs
		// are picked up by the same thread. Its last check and the clearing of mThread hold the
		// same lock, so a command added meanwhile is either seen there or starts a new worker.
		synchronized (mOutgoing) {
			mOutgoing.add(new Command(request, responseReceiver));
			if (mThread == null) {
				mThread = new NetworkMgr();
				mThread.start();
			}
		}
	}
	
	/**
	 * Send a blocking command to Zenridex.
	 * @param commandType CGI or Module
	 * @param name Name of the command
	 * @param sessionKey Session key. For the login command, pass null
	 * @param clientId Client ID. For the login command, pass null
	 * @param parameters Parameters and values for the HTTP request. May be null
	 * @return The result of the command as a string or null if all attempts failed
	 * @throws NetworkFailureException if the server certificate is expired or not yet valid
	 */
	public static String sendCommand(CommandType commandType, String name, String sessionKey,
			String clientId, HashMap<String, String> parameters) throws NetworkFailureException {

		String responseBody;
		
		HttpUriRequest command = constructZenridexCommand(commandType, name, sessionKey, clientId, parameters);

		// Runs on the caller's thread and blocks through every retry and wait.
		responseBody = executeRequest(command, mBasicUTF8ResponseHandler);
		
		return responseBody;
	}

	/**
	 * Main worker thread
	 */
	@Override
	public void run() {
		// The loop ends only when the queue is empty. mThread is cleared with that check, under
		// queueHttpRequest's lock, so the next queueHttpRequest starts a new worker.
		while (true) {
			synchronized (mOutgoing) {
				if (mOutgoing.size() == 0) {
					mThread = null;
					return;
				}
			}
			Command nextCommand = mOutgoing.remove(0);

			// With no receiver, the response is discarded and a failure is only logged.
			if (nextCommand.responseReceiver == null) {
				try {
					executeRequest(nextCommand.request, mNullResponseHandler);
				} catch (NetworkFailureException e) {
					Log.e(getClass().getName(), "Error executing HTTP request: ", e);
				}
				continue;
			}

			// The receiver's obj is read as a CommandResponse; wantImage selects the image
			// handler, otherwise the body is stored as text.
			CommandResponse resp = (CommandResponse)nextCommand.responseReceiver.obj;
			try {
				if (resp != null && resp.wantImage) {
					resp.image = executeRequest(nextCommand.request, mImageResponseHandler);
				} else {
					resp.responseBody = executeRequest(nextCommand.request, mBasicUTF8ResponseHandler);
				}
			} catch (NetworkFailureException e) {
				Log.e(getClass().getName(), "Error executing HTTP request: ", e);
			}
			
			// The message is sent even after all retries failed or a certificate error, leaving
			// image or responseBody null.
			nextCommand.responseReceiver.sendToTarget();
		}
	}
}
