package iaik.apps.trustmanager.net;

import iaik.apps.trustmanager.utils.SwingWorker;
import iaik.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is the Swing-helper class to retrieve a CRL from a remote site without
 * blocking the application.
 *
 */
public class ReceiveCRLoverHTTP {

    /** local members **/
    private String uRLString;
    private X509CRL cRL;
    /**
     * Since current starts below lengthOfTask, done() is false until a download ends or stop() is
     * called.
     */
    private int lengthOfTask = 100;
    private int current = 0;
    private String statMessage;                 // the info-message
    private String malformedURLException_msg;   // malformed url error message
    private String cRLException_msg;            // CRLException error message

    /**
     * Constructor; initializes everything.
     **/
    public ReceiveCRLoverHTTP(String uRL) {
      this.uRLString = uRL;
    }

    /* go */
    public void go() {
      current = 0;
      SwingWorker worker = new SwingWorker() {
        // ActualTask's constructor performs the whole download.
        public Object construct() {
          return new ActualTask();
        }
      };

    }

    /**
     * Gets the length of the task.
     *
     * @return length of the task
     */
    public int getLengthOfTask() {
      return lengthOfTask;
    }

    /**
     * Gets the current progress.
     *
     * @return current progress
     */
    public int getCurrent() {
      return current;
    }

    /**
     * Marks the task as finished by setting the current progress to the
     * length of the task.
     */
    public void stop() {
      // Only the progress counter changes. A transfer already running is not interrupted.
      current = lengthOfTask;
    }

    /**
     * Determines whether the task is done or not.
     *
     * @return true if the thread finished or false if it is running
     */
    public boolean done() {
      if (current >= lengthOfTask) {
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * Retrieves the status message.
     *
     * @return status string
     */
    public String getMessage() {
      return statMessage;
    }

    /**
     * Retrieves the CRLException error message.
     *
     * @return CRLException string
     */
    public String getCRLExceptionMessage() {
      return cRLException_msg;
    }

    /**
     * Retrieves the MalformedURLException error message.
     *
     * @return MalformedURLException string
     */
    public String getMalformedURLExceptionMessage() {
      return malformedURLException_msg;
    }

    /**
     * Retrieves the loaded and parsed CRL.
     *
     * @return retrieved CRL
     */
    public X509CRL getCRL() {
      return cRL;
    }

    /**
     * Nested class -> the main code of the thread.
     */
    class ActualTask {
      ActualTask() {
        // opens connection, reads in the CRL ...
        // don't stop while transferring data
        while (current < lengthOfTask) {
          try {
            // contact host, retrieve the CRL
            statMessage = "Connecting to " + uRLString + ". ";
            URL url = new URL(uRLString);
            URLConnection connection = url.openConnection();

            // read in the data
            int contentLength = connection.getContentLength();
            // A length below 1000, including -1 when unknown, triggers one 3 s wait and a second
            // query on the same connection.
            if (contentLength < 1000) {
              try {
                Thread.sleep(3000); // wait 3 s. - maybe try again
              }
              catch (Exception e) {}
              contentLength = connection.getContentLength();
            }

            current = 0;
            // The +1 keeps the byte counter below the total until parsing ends. For example, a
            // 2000-byte CRL gives 2001, and current stops at 2000 until the end. If the length
            // stays -1 (unknown), the task ends only when the CRL is decoded or has failed.
            lengthOfTask = (contentLength < 0) ? Integer.MAX_VALUE : contentLength + 1; // prevent task-ending before
                                              // all data is transfered
            InputStream inStream = connection.getInputStream();

            statMessage = "Transferring data from " + uRLString + ". ";

            int intData = 0;
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            current = 0;
            while ( (intData = inStream.read()) != -1) {
              bufStream.write(intData);
              current++;
            }

            inStream.close();
            byte bufData[] = bufStream.toByteArray();

            // Decode the received data, hence parse the CRL!
            statMessage = "Decoding CRL... ";
            X509CRL crl;
            crl = new X509CRL(bufData);
            // The CRL is set only after a successful parse, so getCRL() stays null on any failure.
            cRL = crl;

            // finished
            statMessage = "CRL is now available. ";
            current = lengthOfTask;

          }

          catch (MalformedURLException e) {
            current = lengthOfTask;
            malformedURLException_msg = "Connecting to " + uRLString +
                " failed. ";
          }

          catch (SocketException e) {
            // Socket failures are reported through the malformed-URL message.
            current = lengthOfTask;
            malformedURLException_msg = "Connecting to " + uRLString +
                " failed. ";
          }

          catch (Exception e) { // a lot of checked exceptions
            // All other failures, including read errors and parse errors, go to the CRL message.
            current = lengthOfTask;
            cRLException_msg = "Decoding CRL from " + uRLString + " failed. ";
          }

        } // end of while
      }

    }

}
