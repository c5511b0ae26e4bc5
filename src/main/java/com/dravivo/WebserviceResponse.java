/*
 * Holds the result of one call: either a stream together with the HttpClient that owns its
 * connection, or a SAXSource from Metro. Closing it closes the stream quietly and shuts down the
 * client's connections; when it holds only a SAXSource, close does nothing.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.IWebserviceResponse;

import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;

public class WebserviceResponse implements IWebserviceResponse
{
	private InputStream stream;
	private SAXSource saxSource;
	private HttpClient httpClient;

	public WebserviceResponse(InputStream stream, HttpClient httpClient)
	{
		this.httpClient = httpClient;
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

	@Override
	public void close()
	{
		if (this.stream != null)
			IOUtils.closeQuietly(this.stream);
		
		if (this.httpClient != null)
			this.httpClient.getConnectionManager().shutdown();
	}

	@Override
	public InputStream getStream()
	{
		return this.stream;
	}
	
	@Override
	public SAXSource getSaxSource() {
		return saxSource;
	}
}
