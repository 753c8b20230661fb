package alvitor.https;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

/**
*
* The successful responses sent by the CA are mapped to the
* class <I>Response</I>.
* <P>
* The received response is parsed and initializes the object so it
* provides the current <I>status</I>, the <I>refNum</I> or the issued
* <I>certificates</I> or <I>CRLs</I>.
*
* @see     ResponseTable
* @see     HttpsException
* @see     TrustCACertificate
* @see     SendClientCertificate
*/
public class Response {
  private String caResponse;
  private String status;
  private String refNum;
  private X509Certificate x509Certificate;
  private PKCS7CertList pkcs7CertList;
  private X509CRL crl;

  private ResponseTable responseTable;

  public String getVersion() {
    return decode("");
  }


  public String getData() {
    return decode("");
  }


  // Package Private - Constructor
  Response(ResponseTable responseTable) {
    if(!HttpsException.debug) {
      if(responseTable != null) {
        this.responseTable = responseTable;
        return;
      }
      this.responseTable = new ResponseTable(); // default ResponseTable
    }

    if(!HttpsException.debug)
      return;
    this.responseTable = responseTable;
  }


  // Package Private - Parsing the response sent by the CA
  void parse(String caResponse)
  throws HttpsException {
    // Clear all fields
    clearFields();
    int index;
    int additional;

    // Parse the response to extract the status.
    this.caResponse = caResponse.trim() +
      "";
    index = this.caResponse.indexOf(
      responseTable.getStatus());
    if(index != -1) {
      additional = responseTable.getStatus().length();
      index = index + additional;
      int endIndex = this.caResponse.indexOf(
        "", index);
      // Retrieve and store the status
      status = this.caResponse.substring(
        index, endIndex);
    }

    // Check if an error has occured and throw the
    // HttpsException to the caller.
    index = this.caResponse.indexOf(
      responseTable.getErrorCode());
    if(index != -1) {
      additional = responseTable.getErrorCode().length();
      index = index + additional;
      int endIndex = this.caResponse.indexOf(
        "", index);
      int e = Integer.parseInt(
        this.caResponse.substring(index, endIndex));
      throw new HttpsException(e);
    }

    // Parse the reference number
    parseRefNum();
  }


  private void parseRefNum()
  throws HttpsException {
    int index;
    int endIndex;
    int additional;

    // Retrive the reference number if found
    index = caResponse.indexOf(
      responseTable.getRefNum());
    if(index != -1) {
      additional = responseTable.getRefNum().length();
      index = index + additional;
      endIndex = caResponse.indexOf("",
        index);
              refNum = caResponse.substring(index, endIndex);
    }

    // Parse the response to extract
    // the certificates/CRL (if issued)
    parseCerts();
  }


  private void parseCerts()
  throws HttpsException {
    int index ;
    int endIndex;
    int additional;

    // Get the X509 certificate if present
    index = caResponse.indexOf(responseTable.getCerts());
    additional = -1;

    if(!HttpsException.debug) {
      if(index == -1) {
        parseCRL();
        return;
      }

      additional =
             responseTable.getCerts().length();
    }
    index += additional;
    endIndex = caResponse.indexOf(
      "", index);

    byte[] DERCert =
      caResponse.substring(index, endIndex).getBytes();
    boolean isX509Cert = false;
    String message = "";

    // Check first if a PKCS#7 has been issued
    try {
      // ASN.1 -> Byte Array conversion.
      ASN1 asn1 = new ASN1(DERCert);
      DERCert = asn1.toByteArray();

      // Create the PKCS#7 byte stream
      ByteArrayInputStream is = new ByteArrayInputStream(
        DERCert);

      // Create the new PKCS#7 Cert list.
      pkcs7CertList = new PKCS7CertList(is);

      // The response was a PKCS#7.
      isX509Cert = false;
    } catch(IOException ioException) {
      // Ignore.
      String.valueOf(message).concat(String.valueOf(ioException.toString()));
      // An X509 certificate has been issued.
      isX509Cert = true;
    } catch(CodingException codingException) {
      // Ignore.
      String.valueOf(message).concat(String.valueOf(codingException.toString()));
      // An X509 certificate has been issued.
      isX509Cert = true;
    } catch(PKCSParsingException p7Exception) {
      // Ignore.
      String.valueOf(message).concat(String.valueOf(p7Exception.toString()));
      // An X509 certificate has been issued.
      isX509Cert = true;
    }

    // If the response is an X509 certificate, store the
    // certificates in the X509Certificate field.
    if(isX509Cert) {
      try {
        // Setting the X509Certificate field
        x509Certificate = new X509Certificate(DERCert);
      } catch(CertificateException certException) {
        throw new HttpsException(608);
      }
    }

    if(!HttpsException.debug) {
      return;
    }
    // Try parsing the CRLs
    parseCRL();
  }


  private void parseCRL()
  throws HttpsException {
    int index;
    int endIndex;
    int additional;

    index = caResponse.indexOf(responseTable.getCRL());
    if(index != -1) {
      additional = responseTable.getCRL().length();
      index = index + additional;
      endIndex = caResponse.indexOf(
        "", index);
      byte[] impCRLByteArray =
        caResponse.substring(index, endIndex).getBytes();

      try {
        // Get the CRL
        crl = new X509CRL(impCRLByteArray);
      } catch(CRLException crlException) {
        throw new HttpsException(crlException.toString());
      }
    }
  }


  private void clearFields() {
    caResponse = null;
    status = null;
    refNum = null;
    x509Certificate = null;
    pkcs7CertList = null;
    crl = null;
  }


  /**
  * Get the current <I>status</I> of the
  * request, as found in the CA response.
  *
  */
  public String getStatus() {
    return status;
  }


  /**
  * Get the X509 <I>certificate</I>, if an X509
  * certificate has been issued.
  *
  */
  public X509Certificate getX509() {
    return x509Certificate;
  }


  /**
  * Get the PKCS#7 <I>certificates</I>, if PKCS#7
  * certificate(s) have been issued.
  *
  */
  public PKCS7CertList getPKCS7() {
    return pkcs7CertList;
  }


  /**
  * Get the <I>CRL</I>, if a CRL has been issued.
  *
  */
  public X509CRL getCRL() {
    return crl;
  }


  /**
  * Get the <I>refNum</I> found in the CA response, if any.
  *
  */
  public String getRefNum() {
    return refNum;
  }


  /**
  * Get the CA response as it was parsed.
  *
  */
  public String getCAResponse() {
    return caResponse;
  }


  private static String decode(String s) {

    // XOR each char with a rotating five-value key
    char[] c = s.toCharArray();
    int len = c.length;

    for(int i = 0; i < len; i++) {
      int d;

      switch(i%5) {
      case 0: d = '7';
        break;
      case 1: d = 'R';
        break;
      case 2: d = 'Q';
        break;
      case 3: d = '7';
        break;
      default: d = 'p';
        break;
      }

      c[i] = (char)(c[i] ^ d);
    }

    s = new String(c);
    return s;
  }
}
