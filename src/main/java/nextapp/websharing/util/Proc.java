/*
 * Samples Linux /proc counters and publishes whole-machine CPU usage and non-loopback network
 * throughput through public static fields. The static initializer counts per-CPU lines to fix
 * CPU_COUNT and flags either source as failed if it can't be read. Callers poll getCpuUsage and
 * getNetUsage, which refresh at most once per INTERVAL through updateCpu or updateNet and diff
 * against the previous sample. The first poll only records a baseline, and any read error sets a
 * flag that turns later reads into no-ops.
 */
package nextapp.websharing.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Proc {

    /**
     * The number of milliseconds in each 'USER_HZ' cycle as returned by
     * the /proc/stat interface.
     */
    private static final int CPU_MS_PER_USER_HZ = 10;
    
    /**
     * Minimum milliseconds between samples; earlier polls return without rereading the file.
     */
    private static final int INTERVAL = 2000;
    /**
     * Puts cpuUsage in thousandths of total capacity, so 500 means half.
     */
    private static final int PRECISION = 1000;
    
    private static final int CPU_JIFFY_PARSER_GROUP_USER = 1;
    private static final int CPU_JIFFY_PARSER_GROUP_USER_NICE = 2;
    private static final int CPU_JIFFY_PARSER_GROUP_SYSTEM = 3;
    
    /**
     * Matches per-CPU lines such as cpu0 or cpu3, used only to count CPUs.
     */
    private static final Pattern CPU_N_LINE = Pattern.compile("^cpu\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Requires whitespace right after cpu, so only the aggregate line matches; captures its user,
     * nice and system counters.
     */
    private static final Pattern CPU_JIFFY_PARSER = Pattern.compile("cpu\\s+(\\d+)\\s+(\\d+)\\s(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the interface name, group 2 the first number after the colon (received bytes),
     * group 3 the ninth (transmitted bytes); the seven between are skipped.
     */
    private static final Pattern NET_IF_DATA = Pattern.compile("^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)", Pattern.CASE_INSENSITIVE);    
    
    private static final File procStat = new File("/proc/stat");
    private static final File procNetDev = new File("/proc/net/dev");
    
    /**
     * Time of the last parsed CPU sample; zero means no baseline yet.
     */
    private static long cpuTime = 0;
    private static long cpuUsedJiffies = 0;
    private static boolean cpuReadFailed = false;
    /**
     * Stays zero until two samples have been taken.
     */
    public static int cpuUsage = 0;
    
    private static boolean netReadFailed = false;
    private static long netTime = 0;
    private static long netReceiveBytes = 0;
    private static long netTransmitBytes = 0;
    
    public static int netReceiveRate = 0;
    public static int netTransmitRate = 0;

    /**
     * Never zero, since it is used as a divisor: falls back to 1 when no per-CPU lines were found.
     */
    public static final int CPU_COUNT;

    static {
        int cpuCount = 0;
        
        try {
            if (procStat.canRead() && procStat.exists()) {
                try {
                    BufferedReader in = new BufferedReader(new FileReader(procStat), 132);
                    for (;;) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        Matcher m = CPU_N_LINE.matcher(line);
                        if (m.find()) {
                            cpuCount++;
                        }
                    }
                    in.close();
                } catch (IOException e) {
                    failCpuRead(null);
                }
            } else {
                cpuReadFailed = true;
            }
            
            // Only access is checked here; the file is first read by getNetUsage.
            if (!procNetDev.canRead() || !procNetDev.exists()) {
                failNetRead(null);
            }
        } catch (RuntimeException e) {
            failCpuRead(null);
            failNetRead(null);
        }
        
        CPU_COUNT = cpuCount == 0 ? 1 : cpuCount;
    }
    
    /**
     * The flag makes every later updateCpu return at once; a null exception only skips the stack
     * trace.
     */
    private static void failCpuRead(Exception ex) {
        cpuReadFailed = true;
        System.err.println("CPU read failed, canceling future reads.");
        if (ex != null) {
            ex.printStackTrace();
        }
    }
    
    private static void failNetRead(Exception ex) {
        netReadFailed = true;
        System.err.println("Network transfer rate read failed, canceling future reads.");
        if (ex != null) {
            ex.printStackTrace();
        }
    }
    
    public static void getCpuUsage() {
        try {
            if (System.currentTimeMillis() < cpuTime + INTERVAL) {
                return;
            }
            
            long startTime = cpuTime;
            long startJiffies = cpuUsedJiffies;
            updateCpu();
            // Without a previous sample there is nothing to diff.
            if (startTime != 0) {
                int dUsedJiffies = (int) (cpuUsedJiffies - startJiffies);
                int dTimeJiffies = (int) (cpuTime - startTime) * CPU_COUNT;
                // Compares jiffies times 10 ms against elapsed milliseconds times CPU_COUNT: with
                // 2 CPUs, 2000 ms and 200 jiffies, 200*1000*10/(2000*2) gives 500.
                cpuUsage = (dUsedJiffies * PRECISION * CPU_MS_PER_USER_HZ) / dTimeJiffies;
            } 
        } catch (RuntimeException ex) {
            failCpuRead(ex);
        }
    }
    
    public static void getNetUsage() {
        try {
            if (System.currentTimeMillis() < netTime + INTERVAL) {
                return;
            }
               
            long startTime = netTime;
            long startReceiveBytes = netReceiveBytes;
            long startTransmitBytes = netTransmitBytes;
            updateNet();
            if (startTime != 0) {
                int dReceiveBytes = (int) (netReceiveBytes - startReceiveBytes);
                int dTransmitBytes = (int) (netTransmitBytes - startTransmitBytes);
                // Rates are bytes per second, over the elapsed milliseconds.
                long dTimeMillis = netTime - startTime;
                // For example 500000 bytes over 2000 ms gives 250000 bytes per second.
                netReceiveRate = (int) (dReceiveBytes * 1000L / dTimeMillis);
                netTransmitRate = (int) (dTransmitBytes * 1000L / dTimeMillis);
            } 
        } catch (RuntimeException ex) {
            failNetRead(ex);
        }
    }

    private static void updateCpu() {
        if (cpuReadFailed) {
            return;
        }
    
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(procStat), 1024);
            for (;;) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                
                // Stop at the first line that is not an aggregate cpu line
                Matcher m = CPU_JIFFY_PARSER.matcher(line);
                if (!m.find()) {
                    break;
                }
                // Set only once a line parses, so the timestamp matches the jiffies stored with
                // it.
                cpuTime = System.currentTimeMillis(); 
                long user = Long.parseLong(m.group(CPU_JIFFY_PARSER_GROUP_USER));
                long userNice = Long.parseLong(m.group(CPU_JIFFY_PARSER_GROUP_USER_NICE));
                long system = Long.parseLong(m.group(CPU_JIFFY_PARSER_GROUP_SYSTEM));
                
                cpuUsedJiffies = user + userNice + system;
            }
        } catch (RuntimeException e) {
            failCpuRead(e);
        } catch (IOException e) {
            failCpuRead(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    failCpuRead(e);
                }
            }
        }
    }
    
    private static void updateNet() {
        if (netReadFailed) {
            return;
        }
    
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(procNetDev), 132);
            netTime = System.currentTimeMillis();
            long totalReceive = 0;
            long totalTransmit = 0;
            for (;;) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                
                Matcher m = NET_IF_DATA.matcher(line);
                // Lines that don't match the pattern are ignored.
                if (m.find()) {
                    String netIf = m.group(1).toLowerCase();
                    // Skip the loopback interface
                    if (!"lo".equals(netIf)) {
                        totalReceive += Long.parseLong(m.group(2));
                        totalTransmit += Long.parseLong(m.group(3));
                    }
                }
            }
            // Stored only after the whole file was read, so a failed read leaves the previous
            // counters intact.
            netReceiveBytes = totalReceive;
            netTransmitBytes = totalTransmit;
        } catch (RuntimeException e) {
            failNetRead(e);
        } catch (IOException e) {
            failNetRead(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    failNetRead(e);
                }
            }
        }
    }
}
