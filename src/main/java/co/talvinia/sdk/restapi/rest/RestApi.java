/*
 * Sends HEAD, GET, POST, PUT and DELETE requests through one OkHttp client per instance. Each
 * method builds a request from the URL, puts the given headers on the builder when present, and
 * runs the call synchronously on the calling thread. Any HTTP status, including error statuses,
 * comes back as the Response, which the caller must close. Only an IOException from the call is
 * turned into a RemoteServiceException carrying its message.
 */
package co.talvinia.sdk.restapi.rest;

import co.talvinia.sdk.restapi.exception.RemoteServiceException;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestApi
{
	// http status codes
	public static int SC_UNAUTHORIZED = 401;		// HttpServletResponse.SC_UNAUTHORIZED;
	
	/**
	 * Every call this instance makes goes through this client, so its connection pool and
	 * dispatcher are reused.
	 */
	private OkHttpClient httpClient = new OkHttpClient();
	
	public RestApi()
	{
	}

	public Response head(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Headers given here replace any headers already set on the builder rather than adding to
        // them; an empty Optional sends no caller headers.
        headers.ifPresent(builder::headers);
        
        Request request = builder.head().build();
        
        try
        {
            // execute() blocks until the response headers arrive; the body stays open until the
            // caller closes the Response.
            return httpClient.newCall(request).execute();
        }
        catch(IOException ex)
        {
            // Only the message is passed on; the IOException itself is not attached as a cause.
            throw new RemoteServiceException("http HEAD request throw IOException " + ex.getMessage());
        }
    }
	
    public Response get(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(headers.isPresent())
        	builder.headers(headers.get()); 
        Request request = builder.build();
        
        try
        {
            return httpClient.newCall(request).execute();
        }
        catch(IOException ex)
        {
            throw new RemoteServiceException("http GET request throw IOException " + ex.getMessage());
        }
    }
    
    public Response post(HttpUrl url, RequestBody requestBody, Optional<Headers> headers) throws RemoteServiceException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(headers.isPresent())
            builder.headers(headers.get());
        Request request = builder.post(requestBody).build();
            
        try
        {
            return httpClient.newCall(request).execute();
        }
        catch(IOException ex)
        {
            throw new RemoteServiceException("http POST request throw IOException " + ex.getMessage());
        }
    }
    
    public Response delete(HttpUrl url, Optional<Headers> headers, @Nullable RequestBody requestBody) throws RemoteServiceException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(headers.isPresent())
            builder.headers(headers.get());
        // requestBody may be null, as its annotation allows, which gives a DELETE with no body.
        Request request = builder.delete(requestBody).build();
            
        try
        {
            return httpClient.newCall(request).execute();
        }
        catch(IOException ex)
        {
            throw new RemoteServiceException("http DELETE request throw IOException " + ex.getMessage());
        }
    }
    
    public Response put(HttpUrl url, RequestBody requestBody, Optional<Headers> headers) throws RemoteServiceException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(headers.isPresent())
            builder.headers(headers.get());
        Request request = builder.put(requestBody).build();
            
        try
        {
            return httpClient.newCall(request).execute();
        }
        catch(IOException ex)
        {
            throw new RemoteServiceException("http PUT request throw IOException " + ex.getMessage());
        }
    }
}
