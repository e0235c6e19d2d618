/*
 * Checks whether a host answers by running the system ping command and scanning its output.
 * isReachable returns true at the first output line holding "time=" followed by a digit, and false
 * if the output ends first. A TimeoutThread destroys the process after about 12 seconds unless
 * isReachable marks it complete first. Both sides take LOCK, so marking completion and destroying
 * the process do not interleave.
 */
package nextapp.websharing.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Ping {
    
    private static final int TIMEOUT_SECONDS = 6;
    private static final int MAX_PINGS = 5;

    private static final Object LOCK = new Object();
    /**
     * Matches reply lines such as "... ttl=64 time=0.5 ms", in any letter case.
     */
    private static final Pattern RESPONSE = Pattern.compile("time=\\d", Pattern.CASE_INSENSITIVE);
    
    public static boolean isReachable(String host) throws IOException {
        InputStream in = null;
        TimeoutThread thread = null;
        try {
            Process process;
            try {
                // The arguments are "-n", "-w6" and "-c5", built from the constants above.
                process = Runtime.getRuntime().exec(new String[]{"ping", "-n", "-w" + TIMEOUT_SECONDS, "-c" + MAX_PINGS, host});
                thread = new TimeoutThread(process);
                thread.start();
                in = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 256);
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return false;
                    }
                    if (RESPONSE.matcher(line).find()) {
                        return true;
                    }
                }
            } catch (RuntimeException ex) {
                // Runtime failures, for example from exec, reach the caller as an IOException.
                throw new IOException("Internal error:" + ex);
            }
        } finally {
            // The completion flag is set under LOCK so the watchdog cannot destroy the process
            // after this method has finished with it. The process is ended here instead, as a
            // reply can return before ping exits.
            synchronized (LOCK) {
                if (thread != null) {
                    thread.complete = true;
                    thread.process.destroy();
                }
            }
            if (in != null) {
                in.close();
            }
        }
    }
    
    private static class TimeoutThread extends Thread {
        
        private boolean complete = false;
        private long timeoutTime;
        private Process process;
        
        private TimeoutThread(Process process) {
            // The deadline is fixed at 12000 ms after construction and does not depend on
            // TIMEOUT_SECONDS.
            timeoutTime = System.currentTimeMillis() + 12000L;
            this.process = process;
        }
        
        public void run() {
            // Polls once a second, so the process is destroyed up to about a second past the
            // deadline; an interrupt only cuts one sleep short.
            while (! complete && System.currentTimeMillis() < timeoutTime) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
            
            synchronized (LOCK) {
                if (! complete) {
                    process.destroy();
                }
            }
        }
    }
}
