/*
 * Adds device keys to the manager's call-service key set, or, for the ALL service type, turns data
 * syncing back on for each keyed connection. Both branches work on manager.callKeys, so the ALL
 * case only acts after an earlier CALL_SERVICE run has filled that set.
 */
package com.calrovia.ble.callback2;

import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.Iterator;
import java.util.List;

class DataSyncTask implements Runnable {

    /**
     * A raw list whose elements are cast to String; each element is a device key, and it is
     * formatted as a MAC address only in the call-service branch.
     */
    final List keys;
    final DeviceManager manager;
    final GattServiceType serviceType;

    DataSyncTask(DeviceManager manager, GattServiceType serviceType, List keys) {
        this.manager = manager;
        this.serviceType = serviceType;
        this.keys = keys;
    }

    @Override
    public void run() {
        if (GattServiceType.CALL_SERVICE == serviceType) {//开启通话服务
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // Keys are normalised before the duplicate check, so two spellings of one address
                // end up as one entry; a null result is skipped.
                key = UuidFormatter.formatMacAddress(key);
                if (key != null && !manager.callKeys.contains(key)) {
                    manager.callKeys.add(key);
                }
            }
        } else {
            // With an empty callKeys set the ALL case does nothing, so no connection gets its data
            // characteristic enabled; any type other than CALL_SERVICE and ALL never does
            // anything.
            if (manager.callKeys.size() > 0) {
                if (GattServiceType.ALL == serviceType) {
                    // The set is emptied before the loop, so a second ALL run with no CALL_SERVICE
                    // run in between does nothing.
                    manager.callKeys.clear();
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        // Keys are looked up here without formatting; a missing handler, or one
                        // that is not a PedometerConnection, only gets a warning log.
                        ProtocolHandler handler = manager.getProtocolHandler(key);
                        if (handler != null && handler instanceof PedometerConnection) {
                            PedometerConnection connection = (PedometerConnection) handler;
                            connection.enableDataCharacteristic();
                        } else {
                            String msg = "failed to enable data syncing  >> " + handler + "; key=" + key;
                            manager.printLogMessage(manager.getSupperLogInfo(null, msg, LogEventType.Warning_Message, null, true));
                        }
                    }
                }
            }
        }
    }

}
