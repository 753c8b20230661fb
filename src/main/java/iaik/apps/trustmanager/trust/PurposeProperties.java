package iaik.apps.trustmanager.trust;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;

/**
 * <code>PurposeProperties</code> represents the purposes (key usages) of a certificate. The class can be
 * encoded and decoded into and from an ASN.1 structure of the following form:
 * 
 * <p>
 * 
 *
 * <code>
 * <pre>
 * PurposeProperties ::= SEQUENCE of CON_SPEC[int, BOOLEAN]
 * 
 * -- 0: keyAgreement
 * -- 1: encipherOnly
 * -- 2: decipherOnly
 * -- 3: keyEncipherment
 * -- 4: dataEncipherment
 * -- 5: digitalSignature
 * -- 6: nonRepudiation
 * -- 7: keyCertSign
 * -- 8: cRLSign
 * -- 9: webServerAuthen
 * -- 10: webClientAuthen
 * -- 11: codeSigning
 * -- 12: eMailProtection
 * -- 13: timeStamping
 * </pre>
 * </code>
 */
public final class PurposeProperties
  implements ASN1Type
{
  
  // Fields
  
  /** Defines the purpose "keyAgreement" */
  protected boolean keyAgreement = false;
  
  /** Defines the purpose "encipherOnly" */
  protected boolean encipherOnly = false;
  
  /** Defines the purpose "decipherOnly" */
  protected boolean decipherOnly = false;
  
  /** Defines the purpose "keyEncipherment" */
  protected boolean keyEncipherment = false;
  
  /** Defines the purpose "dataEncipherment" */
  protected boolean dataEncipherment = false;
  
  /** Defines the purpose "digitalSignature" */
  protected boolean digitalSignature = false;
  
  /** Defines the purpose "nonRepudiation" */
  protected boolean nonRepudiation = false;
  
  /** Defines the purpose "keyCertSign" */
  protected boolean keyCertSign = false;
  
  /** Defines the purpose "cRLSign" */
  protected boolean cRLSign = false;
  
  /** Defines the purpose "webServerAuthen" */
  protected boolean webServerAuthen = false;
  
  /** Defines the purpose "webClientAuthen" */
  protected boolean webClientAuthen = false;
  
  /** Defines the purpose "codeSigning" */
  protected boolean codeSigning = false;
  
  /** Defines the purpose "eMailProtection" */
  protected boolean eMailProtection = false;
  
  /** Defines the purpose "timeStamping" */
  protected boolean timeStamping = false;
  
  
  // Constructors
  
  /**
   * Constructor.
   */
  public PurposeProperties () {}
  
  
  // methods to check a bit in a given direction
  
  /**
   * Determines whether this PurposeProperties has the property keyAgreement set.
   *
   * @return true, if this PurposeProperties has the property keyAgreement set,
   * false otherwise.
   */
  public boolean isKeyAgreement () {
    // A new object has every purpose false. Values change only through the set/clear methods or
    // decode.
    return keyAgreement;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property encipherOnly set.
   *
   * @return true, if this PurposeProperties has the property encipherOnly set,
   * false otherwise.
   */
  public boolean isEncipherOnly () {
    return encipherOnly;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property decipherOnly set.
   *
   * @return true, if this PurposeProperties has the property decipherOnly set,
   * false otherwise.
   */
  public boolean isDecipherOnly () {
    return decipherOnly;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property keyEncipherment set.
   *
   * @return true, if this PurposeProperties has the property keyEncipherment set,
   * false otherwise.
   */
  public boolean isKeyEncipherment () {
    return keyEncipherment;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property dataEncipherment set.
   *
   * @return true, if this PurposeProperties has the property dataEncipherment set,
   * false otherwise.
   */
  public boolean isDataEncipherment () {
    return dataEncipherment;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property digitalSignature set.
   *
   * @return true, if this PurposeProperties has the property digitalSignature set,
   * false otherwise.
   */
  public boolean isDigitalSignature () {
    return digitalSignature;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property nonRepudiation set.
   *
   * @return true, if this PurposeProperties has the property nonRepudiation set,
   * false otherwise.
   */
  public boolean isNonRepudiation () {
    return nonRepudiation;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property keyCertSign set.
   *
   * @return true, if this PurposeProperties has the property keyCertSign set,
   * false otherwise.
   */
  public boolean isKeyCertSign () {
    return keyCertSign;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property cRLSign set.
   *
   * @return true, if this PurposeProperties has the property cRLSign set,
   * false otherwise.
   */
  public boolean isCRLSign () {
    return cRLSign;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property webServerAuthen set.
   *
   * @return true, if this PurposeProperties has the property webServerAuthen set,
   * false otherwise.
   */
  public boolean isWebServerAuthen () {
    return webServerAuthen;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property webClientAuthen set.
   *
   * @return true, if this PurposeProperties has the property webClientAuthen set,
   * false otherwise.
   */
  public boolean isWebClientAuthen () {
    return webClientAuthen;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property codeSigning set.
   *
   * @return true, if this PurposeProperties has the property codeSigning set,
   * false otherwise.
   */
  public boolean isCodeSigning () {
    return codeSigning;
  }


  /**
   * Determines whether this PurposeProperties has the property eMailProtection set.
   *
   * @return true, if this PurposeProperties has the property eMailProtection set,
   * false otherwise.
   */
  public boolean isEMailProtection () {
    return eMailProtection;
  }
  
  
  /**
   * Determines whether this PurposeProperties has the property timeStamping set.
   *
   * @return true, if this PurposeProperties has the property timeStamping set,
   * false otherwise.
   */
  public boolean isTimeStamping () {
    return timeStamping;
  }  
  
  
  // methods to set a bit in a given direction
  
  /**
   * Sets the property keyAgreement of this PurposeProperties.
   */
  public void setKeyAgreement () {
    // Setters take no argument and only ever set true; use the matching clear method to reset a
    // purpose. No combination is checked, so for example encipherOnly can be set without
    // keyAgreement.
    keyAgreement = true;
  }
  
  
  /**
   * Sets the property encipherOnly of this PurposeProperties.
   */
  public void setEncipherOnly () {
    encipherOnly = true;
  }
  
  
  /**
   * Sets the property decipherOnly of this PurposeProperties.
   */
  public void setDecipherOnly () {
    decipherOnly = true;
  }
  
  
  /**
   * Sets the property keyEncipherment of this PurposeProperties.
   */
  public void setKeyEncipherment () {
    keyEncipherment = true;
  }
  
  
  /**
   * Sets the property dataEncipherment of this PurposeProperties.
   */
  public void setDataEncipherment () {
    dataEncipherment = true;
  }
  
  
  /**
   * Sets the property digitalSignature of this PurposeProperties.
   */
  public void setDigitalSignature () {
    digitalSignature = true;
  }
  
  
  /**
   * Sets the property nonRepudiation of this PurposeProperties.
   */
  public void setNonRepudiation () {
    nonRepudiation = true;
  }
  
  
  /**
   * Sets the property keyCertSign of this PurposeProperties.
   */
  public void setKeyCertSign () {
    keyCertSign = true;
  }
  
  
  /**
   * Sets the property cRLSign of this PurposeProperties.
   */
  public void setCRLSign () {
    cRLSign = true;
  }
  

  /**
   * Sets the property webServerAuthen of this PurposeProperties.
   */
  public void setWebServerAuthen () {
    webServerAuthen = true;
  }
  
  
  /**
   * Sets the property webClientAuthen of this PurposeProperties.
   */
  public void setWebClientAuthen () {
    webClientAuthen = true;
  }
  
  
  /**
   * Sets the property codeSigning of this PurposeProperties.
   */
  public void setCodeSigning () {
    codeSigning = true;
  }
  
  
  /**
   * Sets the property eMailProtection of this PurposeProperties.
   */
  public void setEMailProtection () {
    eMailProtection = true;
  }


  /**
   * Sets the property timeStamping of this PurposeProperties.
   */
  public void setTimeStamping () {
    timeStamping = true;
  }
  
  
  // methods to clear a bit in a given direction
  
  /**
   * Clears the property keyAgreement of this PurposeProperties.
   */
  public void clearKeyAgreement () {
    // Clearing an already cleared purpose has no effect.
    keyAgreement = false;
  }
  
  
  /**
   * Clears the property encipherOnly of this PurposeProperties.
   */
  public void clearEncipherOnly () {
    encipherOnly = false;
  }
  
  
  /**
   * Clears the property decipherOnly of this PurposeProperties.
   */
  public void clearDecipherOnly () {
    decipherOnly = false;
  }
  
  
  /**
   * Clears the property keyEncipherment of this PurposeProperties.
   */
  public void clearKeyEncipherment () {
    keyEncipherment = false;
  }
  
  
  /**
   * Clears the property dataEncipherment of this PurposeProperties.
   */
  public void clearDataEncipherment () {
    dataEncipherment = false;
  }
  
  
  /**
   * Clears the property digitalSignature of this PurposeProperties.
   */
  public void clearDigitalSignature () {
    digitalSignature = false;
  }
  
  
  /**
   * Clears the property nonRepudiation of this PurposeProperties.
   */
  public void clearNonRepudiation () {
    nonRepudiation = false;
  }
  
  
  /**
   * Clears the property keyCertSign of this PurposeProperties.
   */
  public void clearKeyCertSign () {
    keyCertSign = false;
  }
  
  
  /**
   * Clears the property cRLSign of this PurposeProperties.
   */
  public void clearCRLSign () {
    cRLSign = false;
  }
  
  
  /**
   * Clears the property webServerAuthen of this PurposeProperties.
   */
  public void clearWebServerAuthen () {
    webServerAuthen = false;
  }
  
  
  /**
   * Clears the property webClientAuthen of this PurposeProperties.
   */
  public void clearWebClientAuthen () {
    webClientAuthen = false;
  }
  
  
  /**
   * Clears the property codeSigning of this PurposeProperties.
   */
  public void clearCodeSigning () {
    codeSigning = false;
  }
  
  
  /**
   * Clears the property eMailProtection of this PurposeProperties.
   */
  public void clearEMailProtection () {
    eMailProtection = false;
  }

  
  /**
   * Clears the property timeStamping of this PurposeProperties.
   */
  public void clearTimeStamping () {
    timeStamping = false;
  }
  
  
   /**
   * Decode a given ASN.1 structure into an <code>PurposeProperties</code> object.
   * 
   * @param obj ASN.1 structure to be decoded.
   * 
   * @exception CodingException if any error occurs while decoding.
   */
  public void decode (ASN1Object obj)
    throws CodingException
  {
    // initalize all fields
    // Every flag is reset before reading, so a purpose missing from the encoding reads as false
    // instead of keeping an earlier value.
    keyAgreement = false;
    encipherOnly = false;
    decipherOnly = false;
    keyEncipherment = false;
    dataEncipherment = false;
    digitalSignature = false;
    nonRepudiation = false;
    keyCertSign = false;
    cRLSign = false;
    webServerAuthen = false;
    webClientAuthen = false;
    codeSigning = false;
    eMailProtection = false;
    timeStamping = false;
    
    // Any failure in the loop, such as a wrong element type, a non-BOOLEAN value or an unknown
    // tag, becomes a CodingException. Flags assigned before the failure stay as decoded.
    try {
      // decode every item in the sequence
      Enumeration e = ((SEQUENCE) obj).getComponents();
      
      // Cycle through all entries of the sequence
      while (e.hasMoreElements()) {
        // Each element must be a CON_SPEC wrapping a BOOLEAN. Its tag number selects the purpose
        // according to the table in the class comment.
        CON_SPEC purpose = (CON_SPEC) e.nextElement();
        // extract the tag
        int tag = purpose.getAsnType().getTag();
        // extract the asn.1 value
        BOOLEAN tagValueASN1 = (BOOLEAN) purpose.getValue();
        // An explicit FALSE entry clears the purpose. If a tag occurs twice, the later entry wins.
        boolean pProperty = ((Boolean) tagValueASN1.getValue()).booleanValue();
        // These tag numbers must match the ones written in toASN1Object; changing one side alone
        // breaks round-tripping.
        switch (tag) {
          case 0: keyAgreement = pProperty; break;
          case 1: encipherOnly = pProperty; break;
          case 2: decipherOnly = pProperty; break;
          case 3: keyEncipherment = pProperty; break;
          case 4: dataEncipherment = pProperty; break;
          case 5: digitalSignature = pProperty; break;
          case 6: nonRepudiation = pProperty; break;
          case 7: keyCertSign = pProperty; break;
          case 8: cRLSign = pProperty; break;
          case 9: webServerAuthen = pProperty; break;
          case 10: webClientAuthen = pProperty; break;
          case 11: codeSigning = pProperty; break;
          case 12: eMailProtection = pProperty; break;
          case 13: timeStamping = pProperty; break;
          // Tags outside 0 to 13 are rejected. The outer catch rethrows this with the same
          // message.
          default: throw new CodingException ("Not a PurposeProperties object. ");
        }
      }
    } catch (Exception e) {
      throw new CodingException("Not a PurposeProperties object. ");
    }
  }
  
  
  /**
   * Encodes the current object into a ASN.1 structure.
   * 
   * @return the ASN.1 encoded object.
   */
  public ASN1Object toASN1Object () {
    // create the sequence
    SEQUENCE purpProp = new SEQUENCE ();
    
    // Only purposes that are true are written, in ascending tag order 0 to 13. With
    // digitalSignature and keyCertSign set the result is SEQUENCE { [5] TRUE, [7] TRUE }. With
    // nothing set it is an empty SEQUENCE, which decodes back to all false.
    // define two temporary variables
    BOOLEAN tempBOOL;
    CON_SPEC tempCON;
    
    // keyAgreement
    if (keyAgreement) {
      tempBOOL = new BOOLEAN (true);
      // Explicit tagging (last argument false) keeps the BOOLEAN intact, so decode can read it
      // back through getValue().
      tempCON = new CON_SPEC (0, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // encipherOnly
    if (encipherOnly) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (1, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // decipherOnly
    if (decipherOnly) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (2, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // keyEncipherment
    if (keyEncipherment) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (3, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // dataEncipherment
    if (dataEncipherment) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (4, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // digitalSignature
    if (digitalSignature) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (5, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // nonRepudiation
    if (nonRepudiation) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (6, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // keyCertSign
    if (keyCertSign) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (7, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // cRLSign
    if (cRLSign) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (8, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // webServerAuthen
    if (webServerAuthen) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (9, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // webClientAuthen
    if (webClientAuthen) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (10, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // codeSigning
    if (codeSigning) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (11, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // eMailProtection
    if (eMailProtection) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (12, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // timeStamping
    if (timeStamping) {
      tempBOOL = new BOOLEAN (true);
      tempCON = new CON_SPEC (13, tempBOOL, false);
      purpProp.addComponent(tempCON);
    }
    
    // everything done and the structure can now be returned
    return purpProp;
  }
  
}
