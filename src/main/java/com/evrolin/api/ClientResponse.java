/*
 * Turns an HttpClient response into a status line plus body text. For status 200 the entity is
 * copied into an in-memory buffer and kept as a string. If reading fails, the error goes to the
 * application's handler, content stays null and the status still reads 200. Any other status keeps
 * its code and reason phrase, with null content.
 */
package com.evrolin.api;

import com.allevex.android.evrolin.EvroLinApplication;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;

public class ClientResponse
{

    public StatusLine resourceResponse;
    public String content = null;

    public ClientResponse()
    {
    	resourceResponse = null;
    	content = null;
    }
    
    public ClientResponse(HttpResponse response)
    {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
            try {
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	response.getEntity().writeTo(baos);
            	// String.valueOf calls the buffer's toString, which decodes the bytes with the
            	// platform default charset.
            	String responseString = String.valueOf(baos);
            	baos.close();
            	this.content = responseString;
            }catch(Exception e){
            	EvroLinApplication.handleException("Client", e);
            }
            
            this.resourceResponse = new BasicStatusLine(response.getProtocolVersion(), HttpStatus.SC_OK, "OK");
        }else{
        	this.content = null;
        	this.resourceResponse = new BasicStatusLine(response.getProtocolVersion(), response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
    }

 
}
