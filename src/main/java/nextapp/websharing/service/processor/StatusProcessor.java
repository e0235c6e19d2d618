/*
 * Answers the "status" directive with one response element. It reads the host's DeviceStatus once
 * and writes its battery, charging, processor and wireless readings as property elements. It then
 * appends a "storage" child for each base that getAvailableStorage returns, holding that storage's
 * capacity and available space. All numbers are written as decimal text.
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.DeviceStatus;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Element;

/**
 * Handles the "status" directive: reports the device's battery, processor and wireless readings
 * and the capacity and free space of each available storage.
 */
public class StatusProcessor implements Processor {

    public String getName() {
        return "status";
    }

    public int getPermissions() {
        // Any authenticated user may read the device status.
        return PERMISSION_AUTHENTICATED;
    }

    public void process(Context context, Element dir)
    throws AccessDeniedException, HostException {
        Host host = context.getHost();
        DeviceStatus deviceStatus = host.getDeviceStatus();

        Element response = context.addResponseElement();
        DomUtil.setPropertyElementValue(response, "battery", Integer.toString(deviceStatus.getBatteryState()));
        // Passing null when not charging still adds an empty "charging" element, so the client
        // tells the cases apart by its text, "1" or none.
        DomUtil.setPropertyElementValue(response, "charging", deviceStatus.isCharging() ? "1" : null);
        DomUtil.setPropertyElementValue(response, "processor", Integer.toString(deviceStatus.getProcessorUsage()));
        DomUtil.setPropertyElementValue(response, "wireless", Integer.toString(deviceStatus.getWirelessSignal()));
        for (StorageBase storageBase : host.getAvailableStorage()) {
            Element storage = response.getOwnerDocument().createElement("storage");
            // Any base other than INTERNAL is labelled "external".
            storage.setAttribute("base", storageBase == StorageBase.INTERNAL ? "internal" : "external");
            DomUtil.setPropertyElementValue(storage, "capacity", 
                    Long.toString(deviceStatus.getStorageMemoryCapacity(storageBase)));
            DomUtil.setPropertyElementValue(storage, "available", 
                    Long.toString(deviceStatus.getStorageMemoryAvailable(storageBase)));
            response.appendChild(storage);
        }
    }
}
