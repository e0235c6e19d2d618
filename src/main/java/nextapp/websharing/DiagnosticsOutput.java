/*
 * Sink for diagnostics reporting: headers, info text, named properties in three value types, test
 * headers, pass or fail results, skips and exceptions; DiagnosticsActivity implements it to render
 * and record them.
 */
package nextapp.websharing;

/**
 * Interface for describing diagnostics output.
 */
public interface DiagnosticsOutput {
    void printException(String message, Throwable t);
    void printHeader(String text);
    void printInfo(String text);
    void printProperty(String name, int value);
    void printProperty(String name, String value);
    void printProperty(String name, boolean value);
    void printSubheader(String text);
    void printTestHeader(String testName);
    void printTestResult(boolean success, String result);
    void printTestSkip(String description);
}
