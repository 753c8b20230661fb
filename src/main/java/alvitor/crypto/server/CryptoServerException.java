/*
 * Exception thrown by the crypto server classes; its text comes from CTException.getMessage, so
 * the shared static tag applies here too.
 */
package alvitor.crypto.server;

import alvitor.CTException;

/**
   Exception for CryptoServer.
*/
public class CryptoServerException extends CTException {

    static String prefix = xorString2("");
    static int mode = 0;


    /**
     * Package-private, so only code in alvitor.crypto.server, such as CryptoServer's check
     * helpers, can create one.
     */
    CryptoServerException(String message) {
        super(message);

    }


    private static String xorString2(String text) {
        char[] charText = text.toCharArray();

        int textIndex = 0;

        while (textIndex < charText.length) {
            int xorKey;
            // Same cycling XOR as CTException but with other keys: index 6 uses 6 % 5 = 1, so key
            // 126.
            switch (textIndex % 5) {
                case 0:
                    xorKey = 113;
                    break;
                case 1:
                    xorKey = 126;
                    break;
                case 2:
                    xorKey = 66;
                    break;
                case 3:
                    xorKey = 3;
                    break;
                default:
                    xorKey = 125;
                    break;
            }
            charText[textIndex] ^= xorKey;
            textIndex++;
        }
        return new String(charText);
    }
}
