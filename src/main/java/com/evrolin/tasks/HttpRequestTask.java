/*
 * Executes one HTTP request on a background thread, using a fresh client from
 * Network.createHttpClient, and wraps the response in a ClientResponse. The response and the
 * client are closed in finally, after the ClientResponse has been built. The ClientResponse
 * constructor therefore has to take everything it needs from the response.
 */
package com.evrolin.tasks;

import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.ClientResponse;
import com.evrolin.network.Network;
import com.evrolin.tasks.dom.HttpUriRequestTaskParameters;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpRequestTask extends AsyncTask<HttpUriRequestTaskParameters, Void, ClientResponse> {

	@Override
    protected ClientResponse doInBackground(HttpUriRequestTaskParameters... params) {
    	ClientResponse clientResponse = null;
    	CloseableHttpClient client = null;
        CloseableHttpResponse httpResponse = null;
        try {
            client = Network.createHttpClient();
            httpResponse = client.execute(params[0].request);
            clientResponse = new ClientResponse(httpResponse);
        } catch (Exception e) {
        	EvroLinApplication.handleException("HttpRequestTask", e);
        } finally {
        	try {
        		if (httpResponse != null) {
	        		httpResponse.close();
	        	}
        		if (client != null) {
        			client.close();
        		}
        	} catch (IOException e) {
        		EvroLinApplication.handleException("HttpRequestTask", e);
        	}
        }
        // If anything fails before the ClientResponse is built, the exception is reported and null
        // is returned.
        return clientResponse;
    }
    
}
