/*
 * Background thread that repeatedly checks whether a host answers Ping.isReachable. After two
 * consecutive failed checks it notifies its Listener once and stops. The wait between checks grows
 * with the time elapsed since run began, as chosen by getSleepTime. Another thread ends it early
 * through complete(), which sets a flag and interrupts the sleep.
 */
package nextapp.websharing;

import android.util.Log;

import java.io.IOException;

import nextapp.websharing.util.Ping;

/**
 * Manages periodic network connectivity monitoring.
 */
class ConnectivityMonitor extends Thread {

    /**
     * Callback interface for connectivity interruption notification.
     */
    interface Listener {
        void connectivityInterrupted();
    }
    
    /**
     * Intervals and phase boundaries in milliseconds: checks every 5s for the first 30s, every 20s
     * until 120s, then every 60s.
     */
    static final int STARTUP_PING_INTERVAL = 5000;
    static final int TRANSITION_PING_INTERVAL = 20000;
    static final int NORMAL_PING_INTERVAL = 60000;
    static final int STARTUP_TIME = 30000;
    static final int TRANSITION_TIME = 120000;
    
    private final Listener listener;
    private String hostName;
    private long startTime;
    private boolean complete = false;
    
    ConnectivityMonitor(String hostName, Listener listener) {
        this.listener = listener;
        this.hostName = hostName;
    }
    
    void complete() {
        complete = true;
        interrupt();
    }
    
    /**
     * Example: 45000ms after start exceeds STARTUP_TIME but not TRANSITION_TIME, so the next wait
     * is 20000ms; exactly 30000ms still returns 5000 because the comparisons are strict.
     */
    private int getSleepTime() {
        long t = System.currentTimeMillis() - startTime;
        if (t > TRANSITION_TIME) {
            return NORMAL_PING_INTERVAL;
        }
        
        if (t > STARTUP_TIME) {
            return TRANSITION_PING_INTERVAL;
        }
        
        return STARTUP_PING_INTERVAL;
    }
    
    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        for (;;) {
            if (complete) {
                return;
            }
            try {
                boolean reachable = Ping.isReachable(hostName);
                
                if (!reachable) {
                    Log.d("WebSharing", 
                            "ConnectivityMonitor: Host unreachable: " + hostName + ", trying one more time.");
                    // One immediate retry before reporting, so a single lost reply does not
                    // trigger the listener.
                    reachable = Ping.isReachable(hostName);
                }

                if (!reachable) {
                    Log.d("WebSharing", 
                            "ConnectivityMonitor: Host still unreachable: " + hostName + ", notifying.");
                    listener.connectivityInterrupted();
                    break;
                } else {
                    Log.d("WebSharing", 
                            "ConnectivityMonitor: Host is reachable: " + hostName);
                }
                
            } catch (IOException e) {
                // An I/O error ends monitoring without notifying the listener.
                Log.d("WebSharing", "ConnectivityMonitor failed.", e);
                break;
            }
            
            try {
                Thread.sleep(getSleepTime());
            } catch (InterruptedException e) {
                Log.d("WebSharing", "ConnectivityMonitor interrupted.");
                break;
            }
        }
    }
}
