/*
 * Prints an error message to standard output with a fixed prefix.
 */
package unnamed;

public final class ErrorLog {
    public static void log(String message) {
        System.out.println("ERROR >> " + message);
    }
}
