package co.talvinia.sdk.restapi.exception;

/**
 * Thrown when a remote call fails before a usable response arrives; only a message is carried.
 */
public class RemoteServiceException extends Exception
{
	/**
	 * Being checked, every caller of the client's verbs must catch or declare it.
	 */
	public RemoteServiceException(String message)
	{
		super(message);
	}
}
