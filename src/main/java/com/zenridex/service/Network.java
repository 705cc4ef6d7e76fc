package com.zenridex.service;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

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
 * Static functions for communicating with the Zenridex website.
 */
public class Network extends Thread {
    private final static String ZENRIDEX_HOST = "https://www.chatsite.example/";
    private final static String USER_AGENT = "zenridex android/17";
    
    private final static int MAX_RETRY_ATTEMPTS = 6;
    private final static int MS_BETWEEN_RETRY_ATTEMPTS = 5000;

    /**
     * Filled in by the worker thread before the receiver message is sent.
     */
    public static class CommandResponse {
        /** on entry, if true, network thread will return image rather than responseBody */
        public boolean wantImage;
        
        public Drawable image = null;
        public String responseBody = null;
    }
    
    /** Command types that determine the command's URL path */
    public enum CommandType {
        CGI, MODULE;
    }
    
    /**
     * Pairs a request with the message to send once its response is stored; the message may be
     * null.
     */
    private static class Command {
        private final HttpUriRequest request;
        private final Message responseReceiver;
        
        private Command(HttpUriRequest request, Message responseReceiver) {
            this.request = request;
            this.responseReceiver = responseReceiver;
        }
     }
    
    private static HttpClient mHttpClient;
    private static List<Command> mOutgoing = Collections.synchronizedList(
            new LinkedList<Command>());
    /** singleton thread */
    private static Network mThread = null;
    private static BasicUTF8ResponseHandler mBasicUTF8ResponseHandler =
            new BasicUTF8ResponseHandler();
    private static ImageResponseHandler mImageResponseHandler = new ImageResponseHandler();
    private static NullResponseHandler mNullResponseHandler = new NullResponseHandler();
    
    static {
        // One client is shared by the worker thread and by sendCommand callers, so a thread-safe
        // pool of at most 10 connections is used. Both timeouts are 180000 ms, three minutes.
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 10);
        HttpConnectionParams.setConnectionTimeout(params, 180000);
        HttpConnectionParams.setSoTimeout(params, 180000);

        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
        // Without this the client would wait for a 100 Continue reply before sending the POST
        // body.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr =
                new ThreadSafeClientConnManager(params, schReg);
        
        mHttpClient = new DefaultHttpClient(conMgr, params);
    }
    
    /**
     * URL is host plus "cmd/" for CGI or "mcmd/" for MODULE plus cgiName, e.g. CGI "start" gives
     * host + "cmd/start". A null parameters map is treated as empty.
     */
    private static HttpUriRequest constructZenridexCommand(CommandType commandType,
            String cgiName, String sessionKey, int clientId,
            HashMap<String,String> parameters) {
        
        if (parameters == null) {
            parameters = new HashMap<String,String>();
        }
        
        String url = new StringBuilder(ZENRIDEX_HOST)
            .append(commandType == CommandType.CGI ? "cmd/" : "mcmd/")
            .append(cgiName)
            .toString();
        HttpPost request = new HttpPost(url);
                
        List<NameValuePair> parameterlist = new ArrayList<NameValuePair>();
        // sessionKey and clientId are sent together and only when sessionKey is non-null, so the
        // -1 clientId from the short overloads is never sent.
        if (sessionKey != null) {
            parameterlist.add(new BasicNameValuePair("sessionKey", sessionKey));
            parameterlist.add(new BasicNameValuePair("clientId",
                              Integer.toString(clientId)));
        }
        // Iteration order of the HashMap decides the order of form fields, so it is not fixed.
        for (String key : parameters.keySet()) {
            parameterlist.add(new BasicNameValuePair(key, parameters.get(key)));
        }

        // If UTF-8 is rejected, the request is still returned and sent without a body.
        try {
            request.setEntity(new UrlEncodedFormEntity(parameterlist, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("zenridex network", "Could not set parameters for " + cgiName, e);
        }
        
        return request;
    }
    
    /**
     * Retries only on IOException; any other exception from the client or handler propagates at
     * once. Sleeps 5000 ms after every failure, including the last, so six failures add 30 s of
     * waiting on top of up to six 180 s timeouts. Returns null once all attempts fail.
     */
    private static <T> T executeRequest(HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler) {
        int attempt = 1;
        
        while (attempt <= MAX_RETRY_ATTEMPTS) {
            try {
                return mHttpClient.execute(request, responseHandler);
            }  catch (IOException e) {
                Log.e("zenridex network", "Attempt " + attempt + " for request \"" +
                      String.valueOf(request.getRequestLine()) + "\" failed: " +
                      e.getLocalizedMessage());
                
                try {
                    Thread.sleep(MS_BETWEEN_RETRY_ATTEMPTS);
                } catch (InterruptedException f) {
                    // Ignore; shouldn't be interrupted
                }
            }
            
            attempt += 1;
        }
        
        Log.e("zenridex network", "Request failed the maximum number of times, giving up");
        
        return null;
    }
    
    public static void queueCommand(CommandType commandType, String cgiName) {
        // A null sessionKey means the -1 clientId is never sent.
        queueCommand(commandType, cgiName, null, -1, null);
    }
    
    public static void queueCommand(CommandType commandType, String cgiName,
            String sessionKey, int clientId) {
        queueCommand(commandType, cgiName, sessionKey, clientId, null);
    }
    
    public static void queueCommand(CommandType commandType, String cgiName,
            String sessionKey, int clientId, HashMap<String,String> parameters) {
        queueCommand(commandType, cgiName, sessionKey, clientId, parameters, null);
    }

    /**
     * Queues the command to the server.
     * @param commandType The type of command, e.g. CGI or module
     * @param cgiName The remote CGI script name
     * @param sessionKey The session key for the current user session
     * @param clientId The client ID for the current user session
     * @param parameters Parameters to be passed to the server
     * @param responseReceiver Message sent once the response has arrived, or null
     */       
    public static void queueCommand(CommandType commandType, String cgiName,
            String sessionKey, int clientId, HashMap<String,String> parameters,
            Message responseReceiver) {
        HttpUriRequest request =
                constructZenridexCommand(commandType, cgiName, sessionKey, clientId, parameters);
        queueHttpRequest(request, responseReceiver);
    }

    /**
     * Queues a non-Zenridex request to the server.
     * @param path remote path -- everything after the host
     * @param responseReceiver a Message, which MUST have an obj which is a CommandResponse.
     *                   CommandResponse.wantImage determines whether responseBody or image is set.
     */
    public static void queueGetRequest(String path, Message responseReceiver) {
      // These checks run only when assertions are enabled.
      assert(responseReceiver != null);
      assert(responseReceiver.obj != null);
      assert(responseReceiver.obj instanceof CommandResponse);
        // path is appended directly after the host, which already ends in "/", so "img/a.png"
        // gives host + "img/a.png".
        String url = new StringBuilder(ZENRIDEX_HOST)
            .append(path)
            .toString();
            
        queueHttpRequest(new HttpGet(url), responseReceiver);
    }

    private static void queueHttpRequest(HttpUriRequest request,
            Message responseReceiver) { 
        // Commands are added before the worker is checked, and one worker drains them in FIFO
        // order. The worker's last check and the clearing of mThread hold the same lock.
        synchronized (mOutgoing) {
            mOutgoing.add(new Command(request, responseReceiver));
            if (mThread == null) {
                mThread = new Network();
                mThread.start();
            }
        }
    }
    
    /**
     * Sends the command synchronously (from the current thread) to the server.
     * @param commandType The type of command, i.e. CGI or module
     * @param cgiName The remote CGI script name
     * @param sessionKey The session key for the current user session
     * @param clientId The client ID for the current user session
     * @param parameters Parameters to be passed to the server
     * @return The contents of the response
     */
    public static String sendCommand(CommandType commandType, String cgiName,
            String sessionKey, int clientId,
            HashMap<String,String> parameters) {
        HttpUriRequest request =
                constructZenridexCommand(commandType, cgiName, sessionKey, clientId, parameters);
        // Blocks the calling thread for all retries; returns null if every attempt fails.
        return executeRequest(request, mBasicUTF8ResponseHandler);
    }

    @Override
    public void run() {
        // Runs until the queue is empty, then clears mThread, under queueHttpRequest's lock, so
        // the next queued command starts a new worker.
        while (true) {
            synchronized (mOutgoing) {
                if (mOutgoing.size() == 0) {
                    mThread = null;
                    return;
                }
            }
            Command nextCommand = mOutgoing.remove(0);
            // With no receiver, the response is read and discarded.
            if (nextCommand.responseReceiver == null)
              executeRequest(nextCommand.request, mNullResponseHandler);
            else {
                CommandResponse resp = (CommandResponse)nextCommand.responseReceiver.obj;
                if(resp != null && resp.wantImage)
                  resp.image = executeRequest(nextCommand.request, mImageResponseHandler);
                else if (resp != null)
                  resp.responseBody = executeRequest(nextCommand.request, mBasicUTF8ResponseHandler);
                else
                  executeRequest(nextCommand.request, mNullResponseHandler);
                // Sent after the result is stored, even when every attempt failed and the field is
                // null.
                nextCommand.responseReceiver.sendToTarget();
            }
        }
    }
}
