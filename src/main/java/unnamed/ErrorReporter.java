// Placeholder for issue 3: filled there.
package unnamed;

public final class ErrorReporter {
    private ErrorReporter() {}

    public static void error(String message) {
        throw new UnsupportedOperationException("issue 3");
    }
}
