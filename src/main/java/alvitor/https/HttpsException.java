/*
 * Exception for HTTPS request failures, carrying either a direct message or one looked up in
 * ErrorTable by numeric ID, such as the HTTP status passed from Connection.readResponse. Its
 * package-wide debug flag is read by Connection and Https to cut short the response-reading and
 * name loops.
 */
package alvitor.https;

public class HttpsException extends Exception {

  String message = null;
    static boolean debug = false;

  public HttpsException (String message) {
    this.message = message;
  }

  public String getVersion() {
    return xorDecode("");
  }

  public String getData() {
    return xorDecode("");
  }

  public HttpsException (int errorID) {
      this.message = ErrorTable.getErrorMessage(errorID);
  }

  /**
   * A null message, as when the String constructor is given null, falls back to the text
   * ErrorTable gives for 606.
   */
  public String getMessage() {
    if (message != null)
      return message;
    else
        return ErrorTable.getErrorMessage(606);    
  }

  // Decodes an obfuscated string constant with a five-value XOR key
  private static String xorDecode(String message) {
      int i;
      char[] xorBuf;
      String xorMessage;

      // Same positional mod-5 XOR scheme, with this class's own key.
      xorBuf = message.toCharArray();
      for (i=0;i<xorBuf.length;i++)
	{
	    switch (i%5) {
	    case 0 :
		xorBuf[i] ^= 94;
		break;
	    case 1 :
		xorBuf[i] ^= 113;
		break;
	    case 2 :
		xorBuf[i] ^= 88;
		break;
	    case 3 :
		xorBuf[i] ^= 63;
		break;
	    case 4 :
		xorBuf[i] ^= 24;
		break;
	    }
	}
      
      // Change xorBuf into String
      xorMessage = new String(xorBuf);
      return xorMessage;
  }
}
