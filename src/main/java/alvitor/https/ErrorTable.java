/*
 * Keeps a process-wide table of error messages keyed by error-code text, which getErrorMessage
 * reads whenever a message is needed. Each constructor builds a fresh table through
 * buildProperties and writes it into the shared static field, so the most recently constructed
 * ErrorTable decides what every later lookup sees. The constructor that takes a CustomerErrorTable
 * hands the built table to that object and stores whatever it returns instead. A constructor must
 * run before the first getErrorMessage call, because the field holds nothing until then. Stored
 * keys and values, and the fallback text, are produced by xorDecode at run time.
 */
package alvitor.https;

import java.util.Properties;

public class ErrorTable {
    /**
     * Static, so one table is shared by every ErrorTable instance and by the static
     * getErrorMessage; it is null until a constructor runs, and each later construction replaces
     * it.
     */
    private static Properties errorMessages;

    // XORs each character with a five-value key repeating by position.
    private static String xorDecode(String encoded) {
        // toCharArray returns a new array, so the loop edits a private copy and the caller's
        // string is left as it was; the result always has the same length as the input.
        char[] result = encoded.toCharArray();
        int length = result.length;
        int i = 0;
        while (i < length) {
            // The key is chosen by position, not by character value, so indexes 0, 5, 10 share one
            // key and index 7 uses the key for remainder 2 (7 % 5 = 2, XOR 35). XOR is its own
            // inverse, so running a string through this method twice gives back the starting text.
            switch (i % 5) {
                case 0:
                    // The XOR promotes the char to int; the cast keeps the low 16 bits, and
                    // because both operands fit in 16 bits nothing is lost. Example: 'A' is 65,
                    // and 65 ^ 29 = 92, which is the backslash.
                    result[i] = (char) (result[i] ^ 29);
                    break;
                case 1:
                    result[i] = (char) (result[i] ^ 4);
                    break;
                case 2:
                    result[i] = (char) (result[i] ^ 35);
                    break;
                case 3:
                    result[i] = (char) (result[i] ^ 75);
                    break;
                // i never goes negative, so i % 5 is in 0..4 and this branch is reached only for
                // remainder 4.
                default:
                    result[i] = (char) (result[i] ^ 13);
                    break;
            }
            i++;
        }
        return new String(result);
    }

    /**
     * Touches no instance state; each call decodes the constant again rather than caching it.
     */
    public String getVersion() {
        return xorDecode("");
    }

    /**
     * Same pattern as getVersion: a fresh decode on every call, with no shared state read or
     * written.
     */
    public String getData() {
        return xorDecode("");
    }

    /**
     * Static and package-private, yet it reads a table that only a constructor fills, so
     * constructing an ErrorTable is a precondition for calling it. The lookup key is the literal
     * prefix joined to the code's decimal text, so code 404 looks up that prefix plus "404" and
     * code -1 uses "-1" with its minus sign.
     */
    static String getErrorMessage(int errorCode) {
        String message = errorMessages.getProperty("" + String.valueOf(errorCode));
        // Properties.getProperty returns null both when the key is absent and when the stored
        // value is not a String, and either case lands here.
        if (message == null) {
            // The fallback appends the decimal code to a decoded text, so callers always get a
            // non-null message even for codes the table does not hold.
            message = xorDecode("") + String.valueOf(errorCode);
        }
        return message;
    }

    /**
     * Writing the static field from a constructor means creating any ErrorTable resets the
     * messages seen by all existing callers, discarding any table a CustomerErrorTable had
     * supplied.
     */
    ErrorTable() {
        errorMessages = buildProperties();
    }

    ErrorTable(CustomerErrorTable customerErrorTable) {
        // The built defaults are passed in and the returned Properties is stored as is, with no
        // null check, so the CustomerErrorTable fully controls the active table: it may add to,
        // change or replace the defaults.
        errorMessages = customerErrorTable.getCustomerError(buildProperties());
    }

    /**
     * Builds a new Properties on every call, so each constructor gets its own copy and changes
     * made by a CustomerErrorTable cannot leak into a later default build.
     */
    private Properties buildProperties() {
        Properties props = new Properties();
        // The first six entries use literal keys while their values are decoded; from the next
        // group on, keys are decoded as well.
        props.put("", xorDecode(""));
        props.put("", xorDecode(""));
        props.put("", xorDecode(""));
        props.put("", xorDecode(""));
        props.put("", xorDecode(""));
        props.put("", xorDecode(""));
        // Every call here decodes its key and value again at each construction, so building the
        // table costs one xorDecode per string each time a constructor runs.
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        props.put(xorDecode(""), xorDecode(""));
        // put replaces the value of an equal key, so when keys repeat the latest line wins; with
        // 209 put calls the table holds at most 209 entries.
        props.put(xorDecode(""), xorDecode(""));
        // The table is returned rather than stored, leaving each constructor to decide whether it
        // is used directly or first passed through a CustomerErrorTable.
        return props;
    }
}
