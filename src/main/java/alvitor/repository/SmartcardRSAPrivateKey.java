/*
 * Presents an RSA private key held on a PKCS#11 token as an IAIK RSAPrivateKey. Private-key
 * operations run on the card, and key parameters are read as token attributes. crypt receives a
 * raw PKCS#1 block and chooses between card signing and card decryption from the block's type
 * byte. Every public operation first calls keyIsWorkingCheck. That check probes the bound object
 * and, if the probe fails, asks the SmartcardKeyCallback for a new object and rebinds it through
 * bindKeyObject. Session searches with an empty template take the first object the token returns,
 * both for the public-key fallback and for the certificate.
 */
package alvitor.repository;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import alvitor.smartcard.SmartCardMechanism;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SmartcardRSAPrivateKey extends RSAPrivateKey {
  /**
   * Excluded from Java serialization. If the key is serialized, it comes back null, and the first
   * use must then rebind through keyCallback.
   */
  private transient PKCS11Object keyObject = null;
 
  private SmartcardKeyCallback keyCallback = null;
  private String keyAlias = "";
  private byte[] keyIdentifier;
 
  private SmartcardRSAPrivateKey() {}
  
  /**
   * Binds no object here. The first operation goes through keyIsWorkingCheck, which asks
   * keyCallback for the object.
   */
  public SmartcardRSAPrivateKey(String keyAlias, byte[] keyIdentifier, SmartcardKeyCallback keyCallback) {
    this.keyAlias = keyAlias;
    this.keyIdentifier = keyIdentifier;
    this.keyCallback = keyCallback;
  }
  
  /**
   * With no callback, a key built this way cannot recover once its object stops answering, so
   * every operation then fails.
   */
  public SmartcardRSAPrivateKey(PKCS11Object keyObject) 
         throws PKCS11Exception, RepositoryException {
    bindKeyObject(keyObject);
  }
  
  /**
   * Checks that the object is a private key, then that it is RSA, before storing it. If either
   * check fails, the previous keyObject is left unchanged.
   */
  private void bindKeyObject(PKCS11Object keyObject) throws PKCS11Exception, RepositoryException {
    // reject wrong object types
    int attValue = keyObject.getIntAttributeValue(0); // CKA_CLASS
    if (attValue != PKCS11Object.PRIVATE_KEY.intValue())
      throw new RepositoryException(decodeText(""));
    
    // reject non RSA objects, also coincidentally checks object validity
    attValue = keyObject.getIntAttributeValue(256); // CKA_KEY_TYPE
    if (attValue != PKCS11Object.RSA.intValue())
      throw new RepositoryException(decodeText(""));
    
    // if we got here then we probably have a usable key object
    this.keyObject = keyObject;
  }
  
  public String getAlias() throws PKCS11Exception {
    if (!keyIsWorkingCheck())
      throw new PKCS11Exception(decodeText(""));
    
    byte[] bytes = keyObject.getByteArrayAttributeValue(258); // CKA_ID
    return (new String(bytes));
  }
  
  /**
   * BigInteger.toByteArray drops a leading zero octet. For a 1024-bit key (keyLen 128), a block 00
   * 01 FF… comes back 127 bytes long. It is copied to offset 1 of a 128-byte buffer, and
   * messageLen becomes 128, so the block again starts 00 01.
   */
  public BigInteger crypt(BigInteger input) {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));
      
    try {
      byte[] message = input.toByteArray();
      int messageLen = message.length;
      int keyLen = getByteLength();
      byte[] outbuf;
      byte[] temp =  new byte[keyLen];
      
      if (messageLen == keyLen - 1) {
        System.arraycopy(message, 0, temp, 1, messageLen++);
        outbuf = temp;
      } else {
        outbuf = message;
      }

      // A second byte of 1 marks a PKCS#1 type 1 block, meaning a signature. Anything else is
      // treated as a ciphertext to decrypt.
      if (outbuf[0] == 0 && outbuf[1] == 1) { // signature
        return signRaw(outbuf, keyLen);
      } else {  // decryption
        return decryptRaw(outbuf, messageLen, keyLen);
      }
    } catch (java.lang.Exception e) {
      throw new RuntimeException(decodeText("")+toString());
    }
  }
  
  /**
   * The card's RSA_PKCS mechanism applies type 1 padding itself, so only the payload after the
   * padding is sent. The result fills outBlockLen bytes and is read as unsigned.
   */
  private BigInteger signRaw(byte[] block, int outBlockLen) throws PKCS11Exception {
    if (!keyIsWorkingCheck())
      throw new PKCS11Exception(decodeText(""));
    
    byte outBuf[] = new byte[outBlockLen];
    // actually unpad PKCS#1 type 1 here
    byte[] dig = unpadBlock(block);
      
    PKCS11Session session = keyObject.getSession();
    session.signInit(SmartCardMechanism.RSA_PKCS, null, keyObject);
    session.sign(dig, 0, dig.length, outBuf, 0);

    return (new BigInteger(1, outBuf));
  }
  
  /**
   * The card strips the PKCS#1 padding when it decrypts. padBlock then rebuilds a type 2 block of
   * outBlockLen bytes, so the caller sees what a raw RSA decryption would give.
   */
  private BigInteger decryptRaw(byte[] block, int blockLen, int outBlockLen) throws PKCS11Exception {
    if (!keyIsWorkingCheck())
      throw new PKCS11Exception(decodeText(""));
    
    byte outBuf[] = new byte[outBlockLen];

    int useMech = SmartCardMechanism.RSA_PKCS;
    
    // Drops a sign octet that BigInteger adds when the top bit is set. Example: a 129-byte array
    // starting with 00 is shifted left to 128 bytes.
    if (block[0] == 0) {  // ignore pad octets needed because of integer rep.
      blockLen--;
      System.arraycopy(block, 1, block, 0, blockLen);
    }
     
    PKCS11Session ss = keyObject.getSession();
    ss.decryptInit(useMech, null, keyObject);
    int outLen = ss.decrypt(block, 0, blockLen, outBuf, 0);

    byte[] result = padBlock(outBuf, outLen, 2, outBlockLen);
    return new BigInteger(result);
  }
  
  public String getFormat()  { return null; }
  public byte[] getEncoded() { return null; }
  /**
   * Gives the alias and the modulus bit length, or an empty string when the key cannot be read.
   */
  public String toString() {
    try {
      return (new String(getAlias())+" "+getLength());
    } catch (Exception e) {
      return "";
    }
  }
  protected void decode(byte[] encoded) throws InvalidKeyException { throw new RuntimeException(decodeText("")); }
  protected byte[] encode() { throw new RuntimeException(decodeText("")); }
  
  public String getAlgorithm()                      { return decodeText(""); }
  
  /**
   * Like the attribute getters below, it checks the key first and rewraps any PKCS11Exception as a
   * RuntimeException.
   */
  public BigInteger getCrtCoefficient() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(296); // CKA_COEFFICIENT
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPrimeExponentQ() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(295); // CKA_EXPONENT_2
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPrimeExponentP() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(294); // CKA_EXPONENT_1
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getModulus() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));
    
    try {
      return keyObject.getBigIntegerAttributeValue(288); // CKA_MODULUS
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPrimeP() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(292); // CKA_PRIME_1
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPrimeQ() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(293); // CKA_PRIME_2
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPrivateExponent() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));
    
    try {
      return keyObject.getBigIntegerAttributeValue(291); // CKA_PRIVATE_EXPONENT
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  public BigInteger getPublicExponent() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException(decodeText(""));

    try {
      return keyObject.getBigIntegerAttributeValue(290); // CKA_PUBLIC_EXPONENT
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  /**
   * Tries three sources in order: the modulus and public exponent attributes of this object, the
   * first object found in the session, and a certificate's public key. It returns null when none
   * of these works.
   */
  public PublicKey getPublicKey() {
    if (!keyIsWorkingCheck())
      return null;
      
    BigInteger modulus = getModulus();
    BigInteger publicExp = getPublicExponent();
    if (modulus != null && publicExp!=null) {
      return (new RSAPublicKey(modulus, publicExp));    
    }
    
    // fall back to the first object found in the session
    try {
      // Overwrites keyIdentifier with this object's CKA_ID, which refreshKeyObject later passes to
      // the callback.
      keyIdentifier = keyObject.getByteArrayAttributeValue(258); // CKA_ID
      PKCS11Object pubObj = findKeyObject(new int[] {}, new Object[] {});
      if (pubObj != null) {
        BigInteger mod = pubObj.getBigIntegerAttributeValue(288); // CKA_MODULUS
        BigInteger exp = pubObj.getBigIntegerAttributeValue(290); // CKA_PUBLIC_EXPONENT
        return (new RSAPublicKey(mod, exp));
      }
    } catch (PKCS11Exception e) { 
    }
    
    // try to take the public key from a certificate
    X509Certificate c = getCertificate();
    if (c!=null) {
      try {
        return (new RSAPublicKey(c.getPublicKey().getEncoded()));
      } catch (InvalidKeyException e) {}
    }
      
    return null;
  }
  
  /**
   * Returns the modulus bit length, or 0 when the key is unusable or has no modulus.
   */
  public int getLength() {
    if (!keyIsWorkingCheck())
      return 0;
      
    BigInteger mod = getModulus();
    if (mod==null)
      return 0;
    else
      return (mod.bitLength());
  }
 
  /**
   * Runs one init/find/final search and returns the first match. A PKCS#11 empty template matches
   * any object. Any exception gives null.
   */
  private PKCS11Object findKeyObject(int[] attrs, Object[] data) {
    try {
      PKCS11Session ss = keyObject.getSession();
      ss.findObjectsInit(attrs, data);
            
      PKCS11Object ob = ss.findObject();
      ss.findObjectsFinal();
      return (ob);
    } catch (Exception e) {
    }
    
    return (null);
  }
  
  private int getByteLength() {
    // Rounds bits up to whole bytes: 1023 and 1024 both give 128, and 0 gives 0.
    return ((getLength() + 7) >> 3);
  }
  
  /**
   * Builds 00, type, padding, 00, data. Example: totalLength 128 and length 20 give padLength 108,
   * so bytes 2–106 are padding, byte 107 is 0 and bytes 108–127 hold the data.
   */
  private byte[] padBlock(byte data[], int length, int type, int totalLength) {
    byte[] outBuf = new byte[totalLength];
    outBuf[0] = 0;
    outBuf[1] = (byte)type;
    int padLength = totalLength - length;

    // pad the block - randomize if needed
    int start=type;
    byte [] rnd = new byte[1];
    SecureRandom r = new SecureRandom();
    switch (start) {
      case 1:
      case 2:
        // Type 1 falls through to the 0xFF fill. Type 2 fills with random nonzero bytes and then
        // breaks. Any other type throws.
        if (start==1) {
          start = 2;
        } else {
          for (int i = start; i < padLength; i++) {
            rnd[0] = 0;
            while (rnd[0] == 0)
              r.nextBytes(rnd);
            outBuf[i] = rnd[0];
          }
          break;
        }
        for (int i = start; i < padLength; i++) {
          outBuf[i] = (byte)0xff;
        }
        break;
      default:
        throw new RuntimeException(decodeText("")+start);
    }
    
    outBuf[padLength-1] = 0;
        
    // copy the payload data
    System.arraycopy(data, 0, outBuf, padLength, length);
    return outBuf;
  }
  
  // strips PKCS#1 padding; the block must start with a null octet
  // null pad octet        : 1
  // type [0, 1, 2]        : 1
  // padding               : var
  // null pad octet        : 1
  // data                  : var
  private byte[] unpadBlock(byte data[]) {
    // Example: 00 01 FF FF 00 AA BB stops with pos at 4, then increments to 5, and returns AA BB.
    // A block that does not start with 00 throws.
    int pos = 0;
    if (data[pos] != 0x00)
      throw new RuntimeException(decodeText(""));
    
    byte type = data[++pos];
    // skip the padding up to the null separator
    while(true)
      if ((data[++pos] == 0x00) || (pos >= data.length))
        break;
    
    byte[] res = new byte[data.length-(++pos)];
    System.arraycopy(data, pos, res, 0, res.length);
    return res;
  }

  /**
   * Returns true when the bound object still answers, or when the callback supplies a new one that
   * passes bindKeyObject.
   */
  public boolean keyIsWorkingCheck() {
    if (isKeyObjectValid())
      return (true);
    if (refreshKeyObject())
      return (true);
    
    return (false);
  }
  
  private boolean isKeyObjectValid() {
    if (keyObject==null)
      return (false);
    try {
      // Reads CKA_ID as a liveness probe. Any exception, such as a closed session or a removed
      // card, counts as invalid.
      keyObject.getByteArrayAttributeValue(258); // CKA_ID
      return (true);
    } catch (Exception e) {
    }
    
    return (false);
  }
  
  private boolean refreshKeyObject() {
    if (keyCallback==null)
      return (false);
   
    // Passes the current alias and keyIdentifier. If binding fails, keyObject is cleared so the
    // next check asks the callback again.
    keyObject = keyCallback.invalidKeyCallback(keyAlias, keyIdentifier);
    if (keyObject==null) {   
      return (false);
    } else
      try {
        bindKeyObject(keyObject);
        return (true);
      } catch (Exception e) {
    }
    keyObject = null;
    return (false);
  }
  
  /**
   * Reads the value attribute of the first object in the session as DER certificate bytes. Any
   * failure gives null.
   */
  public X509Certificate getCertificate() {
    if (!keyIsWorkingCheck())
      return null;
    
    try {
      PKCS11Object pubKey = findKeyObject(new int[] {}, new Object[] {});
      if (pubKey!=null)
        return (new X509Certificate(pubKey.getByteArrayAttributeValue(17))); // CKA_VALUE
      else
        return null;
    } catch (Exception e) {
    }
    
    return (null);
  }
  /**
   * Uses the same index-modulo-5 XOR as RepositoryProperties, but with its own five constants.
   */
  private static String decodeText(String text) {
    char [] table=text.toCharArray();
    for(int i=0;i<table.length;i++)
      table[i]^=
        i%5==0?0x37:
        i%5==1?0x79:
        i%5==2?0x6d:
        i%5==3?0x67:0x38;
    return new String(table);
  }
}
