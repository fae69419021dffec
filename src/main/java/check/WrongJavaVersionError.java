/*
 * An Error that keeps only its message, with no cause, suppression or stack trace.
 */
package check;

public class WrongJavaVersionError extends Error {
    public WrongJavaVersionError(String msg) {
        super(msg, null, false, false);
    }
}
