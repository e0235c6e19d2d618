/*
 * Contract for device readings: battery, processor load, wireless signal, charging state, and free
 * and total space per storage base.
 */
package nextapp.websharing.host;

public interface DeviceStatus {
    int getBatteryState();
    
    int getProcessorUsage();
    
    long getStorageMemoryAvailable(StorageBase base);
    
    long getStorageMemoryCapacity(StorageBase base);
    
    int getWirelessSignal();
    
    boolean isCharging();
}
