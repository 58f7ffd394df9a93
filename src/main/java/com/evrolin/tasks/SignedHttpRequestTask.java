/*
 * Runs the request from the first parameter object with a newly created HTTP client and wraps the
 * response in a ClientResponse. On a 401 it asks the API client to refresh its token once and, if
 * that succeeds, resends the same request with a new Bearer header. The HTTP client is closed on
 * every path. Failures are reported, and the method returns the last response built, or null.
 */
package com.evrolin.tasks;

import android.os.StrictMode;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.ClientResponse;
import com.evrolin.network.Network;
import com.evrolin.tasks.dom.HttpUriRequestTaskParameters;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;

public class SignedHttpRequestTask extends HttpRequestTask {
    @Override
    protected ClientResponse doInBackground(HttpUriRequestTaskParameters... params) {
        CloseableHttpClient httpClient = Network.createHttpClient();
        // Sets a permit-all StrictMode policy for the current thread before the network calls.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ClientResponse clientResponse = null;
        try {
            HttpResponse resp = httpClient.execute(params[0].request);
            clientResponse = new ClientResponse(resp);
            // The retry runs at most once; a second 401 is returned as it is.
            if (clientResponse != null && clientResponse.resourceResponse != null &&
                    clientResponse.resourceResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                //Try to refresh our token once and attempt that request again
                if (params[0].client.refreshToken()) {
                    String accessToken = params[0].client.accessToken.access_token;
                    // setHeader replaces the existing Authorization header instead of adding a
                    // second one.
                    params[0].request.setHeader("Authorization", "Bearer " + accessToken);
                    resp = httpClient.execute(params[0].request);
                    clientResponse = new ClientResponse(resp);
                }
            }
        } catch (Exception e) {
            EvroLinApplication.handleException("SignedHttpRequestTask", e);
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    EvroLinApplication.handleException("SignedHttpRequestTask", e);
                }
            }
        }
        return clientResponse;
    }
}
