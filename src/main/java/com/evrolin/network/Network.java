/*
 * Builds the Apache HttpClient used for HTTP calls: a caching client with 30-second connect and
 * socket timeouts, sent through a fixed proxy host and port when the application-wide useProxy
 * flag is set. Each call returns a new client, and the caller owns it and must close it.
 */
package com.evrolin.network;

import com.allevex.android.evrolin.EvroLinApplication;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;

public class Network {
    public static final String ConnectionType = "http://";

    public static CloseableHttpClient createHttpClient() {

        CacheConfig cacheConfig = CacheConfig.custom().setMaxCacheEntries(0).setMaxObjectSize(8192).build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(30 * 1000)
                .setSocketTimeout(30 * 1000).build();

        CloseableHttpClient cachingClient;
        // The flag is read on each call, so changing it only affects clients built afterwards, not
        // ones already handed out.
        if (EvroLinApplication.useProxy) {
            HttpHost proxy = new HttpHost("192.168.0.20", 8888);

            cachingClient = CachingHttpClients.custom()
                    .setCacheConfig(cacheConfig)
                    .setDefaultRequestConfig(requestConfig)
                    .setProxy(proxy)
                    .build();
        } else {

            cachingClient = CachingHttpClients.custom()
                    .setCacheConfig(cacheConfig)
                    .setDefaultRequestConfig(requestConfig)
                    .build();

        }

        return cachingClient;
    }

}
