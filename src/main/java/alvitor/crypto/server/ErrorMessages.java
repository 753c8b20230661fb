/*
 * Holds message strings as public static fields that the static initializer fills once, when the
 * class is first initialized. Each literal goes through decodeString, which XORs every character
 * with a fixed five-value key. CryptoServerException.mode and the Eng flag are read at that moment
 * to pick one of three branches. When mode is nonzero, only signature_exception1 is assigned and
 * every other message field keeps its initial null.
 */
package alvitor.crypto.server;

class ErrorMessages {
   private static final String emptyText = "";
   private static final String emptyTextSecond = "";
   /**
    * A static final boolean with a constant initializer is a compile-time constant, so code that
    * reads it has the value inlined and must be recompiled if it changes.
    */
   public static final boolean Debug = false;
   /**
    * Only the static block reads this flag. Assigning it from another class triggers this class's
    * initialization before the store happens, so such an assignment can never change which branch
    * ran or which messages were set.
    */
   public static boolean Eng = true;
   /**
    * Every message field starts null here and stays null unless a branch of the static block
    * assigns it. Field initializers run before the static block because they come first in the
    * source.
    */
   public static String  alias_not_found = null;
   public static String  error_mode = null;
   public static String  error_set_keyUsage = null;
   public static String  missing_inputFile = null;
   public static String  file_input_null = null;
   public static String  inputStream_null = null;
   public static String  input_null = null;
   public static String  missing_outputstream = null;
   public static String  missing_outputFile = null;
   public static String  missing_p12 = null;
   public static String  missing_p12_pwd = null;
   public static String  empty_p12_pwd = null;
   public static String  exception_p12_decrypt = null;
   public static String  exception_p12_certChain = null;
   public static String  p12_invalid_decrypt = null;
   public static String  exception_p12_privateKey= null;
   public static String  key_usage_uncorrect = null;
   public static String  missing_certificate = null;
   public static String  missing_certificates = null;
   public static String  empty_certificates = null;
   public static String  missing_algoritmID = null;
   public static String  missing_encryp_input1 = null;
   public static String  missing_repository = null;
   public static String  exception_decrypt1= null;
   public static String  exception_decrypt2 = null;
   public static String  exception_decrypt22 = null;
   public static String  exception_decrypt3 = null;
   public static String  exception_decrypt4 = null;
   public static String  io_exception_decrypt = null;
   public static String  exception_encrypt = null;
   public static String  exception_decode_SMimeSigned = null;
   public static String  exception_missingSMSto_decode = null;
   public static String  no_SMS_produced = null;
   public static String  exception_asDocument = null;
   public static String  exception_asSMimeSigned = null;
   public static String  missing_privateKey= null;
   public static String  invalid_Key = null;
   public static String  signature_exception = null;
   public static String  algorithm_exception = null;
   public static String  exception_sign_impl1 = null;
   public static String  exception_sign_impl2 = null;
   public static String  repository_exception = null;
   public static String  cert_notvalid_signature =null;
   public static String  exception_sign_explicit= null;
   public static String  missing_signers = null;
   public static String  missing_smimesigned = null;
   public static String  missing_alias = null;
   public static String  signature_exception1 = null;

  static{
   // Both conditions must hold for this branch. Its assignment order differs from the second
   // branch, but each field is written exactly once, so the order does not affect the result.
   if ((CryptoServerException.mode == 0) && (Eng == true)){
	   alias_not_found = decodeString("");
	   repository_exception = decodeString("");
	   invalid_Key = decodeString("");
	   signature_exception = decodeString("");
	   algorithm_exception = decodeString("");           
	   missing_certificate = decodeString("");
	   error_mode = decodeString("");
	   error_set_keyUsage = decodeString("");
	   file_input_null = decodeString("");
	   missing_inputFile = decodeString("");
	   inputStream_null = decodeString("");
	   input_null = decodeString("");
	   missing_outputstream = decodeString("");
	   missing_outputFile = decodeString("");
	   missing_encryp_input1 = decodeString("");
	   missing_repository = decodeString("");
	   missing_algoritmID = decodeString("");
	   exception_decrypt1 = decodeString("");
	   exception_decrypt22 = decodeString("");
	   exception_decrypt2 = decodeString("");
	   exception_decrypt3 = decodeString("");
	   exception_decrypt4 = decodeString("");
	   io_exception_decrypt = decodeString("");
	   missing_p12 = decodeString("");
	   missing_p12_pwd = decodeString("");
	   empty_p12_pwd = decodeString("");
	   exception_p12_decrypt = decodeString("");
	   exception_p12_certChain = decodeString("");
	   p12_invalid_decrypt = decodeString("");
	   exception_p12_privateKey = decodeString("");
	   missing_certificates = decodeString("");
	   empty_certificates = decodeString("");
	   key_usage_uncorrect = decodeString("");
	   exception_encrypt = decodeString("");
	   exception_asSMimeSigned = decodeString("");
	   exception_decode_SMimeSigned = decodeString("");
	   exception_missingSMSto_decode = decodeString("");
	   no_SMS_produced = decodeString("");
	   exception_asDocument = decodeString("");	
       missing_privateKey = decodeString("");
       exception_sign_impl1 = decodeString("");
       exception_sign_impl2 = decodeString("");
       cert_notvalid_signature = decodeString("");
       exception_sign_explicit = decodeString("");
       missing_signers = decodeString("");
       missing_smimesigned = decodeString("");
       missing_alias = decodeString("");
	   signature_exception1 = decodeString("");
   }
   else{
	   // Reached when mode is 0 and Eng is false. This branch assigns the same full set of message
	   // fields as the first branch, each from its own literal.
	   if (CryptoServerException.mode == 0){		   
		   alias_not_found = decodeString("");
		   repository_exception = decodeString("");
		   invalid_Key = decodeString("");
		   signature_exception = decodeString("");
		   algorithm_exception = decodeString("");           
		   missing_certificate = decodeString("");
		   error_mode = decodeString("");
		   error_set_keyUsage = decodeString("");
		   file_input_null = decodeString("");
		   missing_inputFile = decodeString("");
		   inputStream_null = decodeString("");
		   input_null = decodeString("");
		   missing_outputstream = decodeString("");
		   missing_outputFile = decodeString("");
		   missing_encryp_input1 = decodeString("");
		   missing_repository = decodeString("");
		   exception_decrypt1 = decodeString("");
		   exception_decrypt2 = decodeString("");
		   exception_decrypt22 = decodeString("");
		   exception_decrypt3 = decodeString("");
		   exception_decrypt4 = decodeString("");
		   io_exception_decrypt = decodeString("");
		   missing_p12 = decodeString("");
		   missing_p12_pwd = decodeString("");
		   empty_p12_pwd = decodeString("");
		   exception_p12_decrypt = decodeString("");
		   exception_p12_certChain = decodeString("");
		   p12_invalid_decrypt = decodeString("");
		   exception_p12_privateKey = decodeString("");
		   missing_certificates = decodeString("");
		   empty_certificates = decodeString("");
		   missing_algoritmID = decodeString("");
	       missing_privateKey= decodeString("");
		   exception_encrypt = decodeString("");
		   key_usage_uncorrect = decodeString("");
		   no_SMS_produced = decodeString("");
		   exception_asSMimeSigned = decodeString("");
		   exception_decode_SMimeSigned = decodeString("");
		   exception_missingSMSto_decode = decodeString("");
	       exception_asDocument = decodeString("");
	       exception_sign_impl1 = decodeString("");
	       exception_sign_impl2 = decodeString("");
	       cert_notvalid_signature = decodeString("");
	       exception_sign_explicit = decodeString("");
	       missing_signers = decodeString("");
	       missing_smimesigned = decodeString("");
	       missing_alias = decodeString("");
	       signature_exception1 = decodeString("");
   }
	   else{
	       // Any nonzero mode ends up here whatever Eng holds, and only this one field gets a
	       // value.
	       signature_exception1 = decodeString("");
	   }
   }
}
  // XORs each character with a repeating five-value key
  private static String decodeString(String s){
     // ctr ends up as the index where the XOR pass starts.
     int ctr ;
     char[] temp;
     // toCharArray returns a new array, so changing temp in place leaves the argument untouched. A
     // null argument throws NullPointerException at this call.
     temp = s.toCharArray();
     int length = temp.length;
     if (length > 1)
         ctr = 1;
     else
         ctr = 0;
     
     // The loop always leaves ctr at 0. For length 5, it enters with 1, and since 1 is below 5 it
     // resets ctr to 0; the next pass then breaks on ctr == 0. For length 0 or 1 it enters at 0
     // and breaks at once.
     do
     {
        if(ctr == 0)
            break;
     	if(ctr >= length)
            break;
     	// Resetting here is what sends the first-pass value of 1 back to 0, so the character at
     	// index 0 is never skipped.
     	ctr = 0;     	
   }while(true);
   
  	// The key slot is the position modulo 5. For example, index 7 gives 7 % 5 = 2 and is XORed
  	// with 114, while index 10 wraps to slot 0 and uses 111.
  	for(; ctr < length; ctr++)               	               	              
         switch(ctr % 5){
         case 0:   temp[ctr] ^= ( (char)111 );
                   break;
         case 1:   temp[ctr] ^= ( (char)50 );
                   break;
         case 2:   temp[ctr] ^= ( (char)114 );
                   break;
         case 3:   temp[ctr] ^= ( (char)66 );
                   break;
         // Positions with remainder 4 fall through to this default. The compound ^= narrows the
         // int result back to char implicitly. Calling decodeString twice on the same text
         // restores it, because XOR with the same key at the same position cancels out.
         default:  temp[ctr] ^= ( (char)65 ); 
                   break; 
         }     	

    // Builds a new String from the changed array. The result always has the same length as the
    // input, since characters are only replaced and never added or dropped.
    return new String(temp);

}
}
