/*
 * Adds bearer-token authentication and one re-login retry on top of RestApi. Each overridden verb
 * wraps the parent call in a Callable that rebuilds the AUTHORIZATION header from the current
 * jwtToken, then hands it to the shared Retryer. On a 401, handleUnauthorized calls
 * authenticate(), which posts the stored credentials to the login URL and stores the returned
 * token. The Retryer then runs the Callable again with that token, making at most two attempts per
 * call.
 */
package co.talvinia.sdk.restapi.rest;

import co.talvinia.cerberus.restmodel.account.AuthRequestModel;
import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.util.HttpBuilder;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient extends RestApi
{
	private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
    /**
     * Joined with CERBERUS_AUTH_ENDPOINT, this forms the login path "api/v1/accounts/login".
     */
    private static final String CERBERUS_AUTH_ENTRY = "api/v1/accounts/";
    private static final String CERBERUS_AUTH_ENDPOINT = "login";
	
	private HttpUrl authenticationUrl;
	private String accountName;
	private String accountPassword;
	/**
	 * authenticate() writes this and setAuthorizationHeader reads it on every attempt; all calls
	 * on the instance share it.
	 */
	private String jwtToken;
	private Retryer<Response> retryer;  
	
	public RestClient(String authenticationHost, int authenticationPort, String accountName, String accountPassword)
	{
        super();

		this.accountName = accountName;
		this.accountPassword = accountPassword;
		authenticationUrl = HttpBuilder.buildHttpUrl(authenticationHost, authenticationPort, CERBERUS_AUTH_ENTRY+CERBERUS_AUTH_ENDPOINT);
		
    	// Retries only when handleUnauthorized returns true for a result, with no wait between
    	// attempts; an exception thrown by the call is not retried and surfaces as
    	// ExecutionException.
    	retryer = RetryerBuilder.<Response>newBuilder()
        		.retryIfResult(response -> handleUnauthorized(response))
        		.withStopStrategy(StopStrategies.stopAfterAttempt(2))
        		.build();
		
        // No token is held until authenticate() runs, whether called directly or after a 401.
        jwtToken = "";
	}

	/**
	 * Logs in with the stored credentials, keeps the returned token in jwtToken for later
	 * requests, and returns the whole reply, including its expiry.
	 */
	public AuthResponseModel authenticate() throws RemoteServiceException
	{
	    AuthRequestModel authRequestModel = new AuthRequestModel();
	    authRequestModel.setAccountName(accountName);
	    authRequestModel.setAccountPassword(accountPassword);
	    
	    try
	    {
	        // super.post is used so the login request carries no bearer header and skips the
	        // retry; the overridden post would route a 401 through handleUnauthorized, which calls
	        // back into authenticate().
	        Response response = super.post(
	                authenticationUrl,
	                HttpBuilder.buildJsonRequestBody(JsonObjectConverter.toJson(authRequestModel)),
	                Optional.empty());
	        
	        // A failed login status becomes an exception, unlike the verb methods, which return
	        // any status.
	        if(!response.isSuccessful())
	        {
	            LOG.error("authenticate() failed with status " + response.code());
	            response.close();
	            throw new RemoteServiceException("authenticate failed with status " + response.code());
	        }

	        // Reading the body with string() also closes it; a failed status is closed before it is
	        // thrown.
	        String responseBody = response.body().string();
	        AuthResponseModel responseModel = JsonObjectConverter.fromJson(responseBody, AuthResponseModel.class);
	        
	        jwtToken = responseModel.getJwtToken();
	        
	        return responseModel;
	    }
	    catch(IOException ex)
	    {
	        LOG.error("authenticate() failed with IOException " + ex.getMessage());
	        throw new RemoteServiceException("authenticate failed with IOException " + ex.getMessage());
	    }
	}

	@Override
	public Response head(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException
	{
        // Building a Callable lets each attempt reread jwtToken, so the retry after a re-login
        // sends the new token rather than the rejected one.
        Callable<Response> callable = () ->
        {
        	Headers headersWithAuth = setAuthorizationHeader(headers);
        	return super.head(url, Optional.of(headersWithAuth));
        };

        try
        {
        	// Trace: the first attempt returns 401, and handleUnauthorized logs in, closes that
        	// response and returns true. The second attempt's response is returned unless it is
        	// also 401, in which case the Retryer stops after two attempts and throws
        	// RetryException.
        	return retryer.call(callable);
        }
        catch (ExecutionException ex)
        {
            // Raised when the Callable throws, here a RemoteServiceException from RestApi; only
            // its message is passed on.
            LOG.error("HEAD retry caught ExecutionException. " + ex.getCause());
            throw new RemoteServiceException(ex.getCause().getMessage());
        }
        catch (RetryException ex)
        {
            // Reached when both attempts came back 401 and the stop strategy ended the retries.
            LOG.error("HEAD Retry failed with " + ex.getNumberOfFailedAttempts());
            throw new RemoteServiceException(ex.getMessage());
        }
	}
	
	@Override
    public Response get(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException
    {
        Callable<Response> callable = () ->
        {
        	Headers headersWithAuth = setAuthorizationHeader(headers);
        	return super.get(url, Optional.of(headersWithAuth));
        };

        try
        {
            return retryer.call(callable);
        }
        catch (ExecutionException ex)
        {
            LOG.error("GET retry caught ExecutionException. " + ex.getCause());
            throw new RemoteServiceException(ex.getCause().getMessage());
        }
        catch (RetryException ex)
        {
            LOG.error("GET Retry failed with " + ex.getNumberOfFailedAttempts());
            throw new RemoteServiceException(ex.getMessage());
        }
    }

    @Override
    public Response post(HttpUrl url, RequestBody requestBody, Optional<Headers> headers) throws RemoteServiceException
    {
        Callable<Response> callable = () ->
        {
        	Headers headersWithAuth = setAuthorizationHeader(headers);
        	// The same requestBody is sent again on the retry.
        	return super.post(url, requestBody, Optional.of(headersWithAuth));
        };

        try
        {
            return retryer.call(callable);
        }
        catch (ExecutionException ex)
        {
            LOG.error("POST retry caught ExecutionException. " + ex.getCause());
            throw new RemoteServiceException(ex.getCause().getMessage());
        }
        catch (RetryException ex)
        {
            LOG.error("POST Retry failed with " + ex.getNumberOfFailedAttempts());
            throw new RemoteServiceException(ex.getMessage());
        }
    }

    @Override
    public Response delete(HttpUrl url, Optional<Headers> headers, @Nullable RequestBody requestBody) throws RemoteServiceException
    {
        Callable<Response> callable = () ->
        {
        	Headers headersWithAuth = setAuthorizationHeader(headers);
        	return super.delete(url, Optional.of(headersWithAuth), requestBody);
        };
        
        try
        {
            return retryer.call(callable);
        }
        catch (ExecutionException ex)
        {
            LOG.error("DELETE retry caught ExecutionException. " + ex.getCause());
            throw new RemoteServiceException(ex.getCause().getMessage());
        }
        catch (RetryException ex)
        {
            LOG.error("DELETE Retry failed with " + ex.getNumberOfFailedAttempts());
            throw new RemoteServiceException(ex.getMessage());
        }
    }
    
    @Override
    public Response put(HttpUrl url, RequestBody requestBody, Optional<Headers> headers)
            throws RemoteServiceException
    {
        Callable<Response> callable = () ->
        {
        	Headers headersWithAuth = setAuthorizationHeader(headers);
        	return super.put(url, requestBody, Optional.of(headersWithAuth));
        };
        
        try
        {
            return retryer.call(callable);
        }
        catch (ExecutionException ex)
        {
            LOG.error("PUT retry caught ExecutionException. " + ex.getCause());
            throw new RemoteServiceException(ex.getCause().getMessage());
        }
        catch (RetryException ex)
        {
            LOG.error("PUT Retry failed with " + ex.getNumberOfFailedAttempts());
            throw new RemoteServiceException(ex.getMessage());
        }
    }
	
	// Private interface
	private Headers setAuthorizationHeader(Optional<Headers> headers)
	{
		// With no caller headers, the result holds only the bearer header.
		if(!headers.isPresent())
			return new Headers.Builder().add("AUTHORIZATION", "Bearer " + jwtToken).build();
		
		// add() appends rather than replaces, so a caller-supplied AUTHORIZATION header is sent
		// alongside this one.
		return headers.get().newBuilder().add("AUTHORIZATION", "Bearer " + jwtToken).build();
	}
	
	// helper method for RetryerBuilder
	private boolean handleUnauthorized(Response response)
	{
		// Returning true makes the Retryer run the call again, and it is returned only after a
		// successful re-login.
		if(response.code() == RestApi.SC_UNAUTHORIZED)
		{
			LOG.error("Service unauthenticated. call authenticate");
			try
			{
				// The 401 response is closed once the retry goes ahead.
				authenticate();
				response.close();
				return true;
			}
			catch(RemoteServiceException ex)
			{
				LOG.error("Try to authenticate failed {}", ex.getMessage());
				// With the login failed, the Retryer stops and the 401 Response itself reaches the
				// caller of the verb method, still open.
				return false;
			}
		}
		// Any status other than 401, including other error statuses, goes back to the caller
		// without a retry.
		return false;
	}
}
