/*
 * Holds one web service reply in one of two forms: an InputStream, optionally with the HttpClient
 * that produced it, or a SAXSource from a JAX-WS dispatch. Each getter returns null when the reply
 * is in the other form.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.systemwideinterfaces.IWebserviceResponse;

import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;

public class WebserviceResponse implements IWebserviceResponse
{
	private InputStream stream;
	private SAXSource saxSource;
	private HttpClient client;

	public WebserviceResponse(InputStream stream,
			HttpClient client)
	{
		this.client = client;
		this.stream = stream;
	}

	public WebserviceResponse(InputStream stream)
	{
		this.stream = stream;
	}

	public WebserviceResponse(SAXSource saxSource)
	{
		this.saxSource = saxSource;
	}

	/**
	 * Closes the stream quietly and shuts down the client's connection manager; a SAXSource-only
	 * response has nothing to release.
	 */
	@Override
	public void close()
	{
		if (stream != null) {
			IOUtils.closeQuietly(stream);
		}

		if (client != null)
		{
			client.getConnectionManager().shutdown();
		}
	}
	
	@Override
	public InputStream getStream() {
		return stream;
	}
	
	@Override
	public SAXSource getSaxSource()
	{
		return saxSource;
	}

}
