/*
 * Pairs an Apache HttpUriRequest with a Client instance in one task argument.
 */
package com.evrolin.tasks.dom;

import com.evrolin.api.Client;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpUriRequestTaskParameters {
	public HttpUriRequest request;
	public Client client;
}
