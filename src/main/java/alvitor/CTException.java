/*
 * Checked exception whose getMessage builds its text from a prefix made by xorString, then, only
 * when the static tag is non-null and non-empty, the tag and a second xorString result, and
 * finally the constructor message.
 */
package alvitor;

public class CTException extends Exception {

    // optional tag, surrounded by the message prefix when not empty
    static String tag = "";
    /**
     * Static and public, so one value is shared by all code; CRL.getCRLReason inverts it when its
     * abortFlag is set.
     */
    public static boolean flag = false;


    public CTException(String message) {
        super(message);
    }


    public String getMessage() {

        if (tag == null || tag.equals("")) {
            return xorString("") +
                super.getMessage();
        } else {
            return xorString("") +
                tag +
                xorString("") +
                super.getMessage();
        }
    }


    private static String xorString(String text) {
        char[] charText = text.toCharArray();

        int textIndex = 0;

        while (textIndex < charText.length) {
            int xorKey;
            // The key repeats every five characters: index 7 uses 7 % 5 = 2, so key 60.
            switch (textIndex % 5) {
                case 0:
                    xorKey = 96;
                    break;
                case 1:
                    xorKey = 29;
                    break;
                case 2:
                    xorKey = 60;
                    break;
                case 3:
                    xorKey = 4;
                    break;
                default:
                    xorKey = 73;
                    break;
            }
            charText[textIndex] ^= xorKey;
            textIndex++;
        }
        return new String(charText);
    }
}
