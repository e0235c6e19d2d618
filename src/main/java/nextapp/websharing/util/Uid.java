/*
 * Builds identifier strings from four base-36 parts joined by underscores: a per-load hash,
 * creation time, a random value and a counter.
 */
package nextapp.websharing.util;

public class Uid {
    
    private static final String machineIdString = Integer.toString(new Object().hashCode(), 36);
    
    private static int globalCount = 0;
    
    /**
     * Starts at 1 and increments once per instance.
     */
    private final int count = ++globalCount;
    private final long time = System.currentTimeMillis();
    private final long random = (long) (Math.random() * Integer.MAX_VALUE);

    private Uid() {
    }
    
    public static final String generateUidString() {
        return new Uid().toString();
    }
    
    public String toString() {
        return new StringBuilder(machineIdString).append("_").
                append(Long.toString(time, 36)).append("_").
                append(Long.toString(random, 36)).append("_").
                append(Integer.toString(count, 36)).toString();
    }
    
}
