package ch.garlevo.ws.garlevo.server;

/*
 * An Exception to report server communication problems.
 */
public class ServerCommunicationException extends Exception
{
  /**
   * The code passed to the constructor; it is kept so callers can react to specific codes as well
   * as show the message.
   */
  private int returnCode;


  /**
   * Creates a new instance of ServerCommunicationException
   */
  public ServerCommunicationException(int returnCode)
  {
    super(ServerUtilities.getErrorMessageForReturnCode(returnCode));
    this.returnCode = returnCode;
  }


  /**
   * Gets the return code.
   */
  public int getReturnCode()
  {
    return this.returnCode;
  }
}
