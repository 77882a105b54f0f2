/*
 * Tracks per-device progress of A5-protocol history data syncing and reports START, SYNCING and
 * END states through a ReceiveDataCallback. onReceiveData takes a PedometerInfo's measurement
 * count as the expected total, then adds up the items of later data packets against it, with four
 * maps keyed by MAC address. Each accepted packet restarts a two-second Handler timeout whose
 * SyncTimeoutTask ends the sync if no more data arrives. notifyState enforces the state order, so
 * START is reported once per round and SYNCING or END only after START.
 */
package com.calrovia.ble.callback2;

import android.os.Handler;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerSportsCalorieData;
import com.calrovia.ble.bean.PedometerSportsHeartRateData;
import com.calrovia.ble.bean.PedometerSportsPace;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HistoryDataSyncer {
    /**
     * Pending SyncTimeoutTask per MAC, package-visible so the task can drop its own entry when it
     * runs; every schedule call is preceded by a cancel, so at most one is pending per device.
     */
    Map timeoutTasks;
    /**◇
     * 同步超时限制
     */
    private final long timeoutMillis = 2000; // 2秒超时
    private Handler handler;
    /**
     * Last DataSyncingState reported per MAC; only a PedometerInfo removes it, which lets a new
     * START through.
     */
    private Map syncStates;
    /**
     * Expected item count per MAC taken from PedometerInfo; a non-null entry switches
     * onReceiveData into counting mode.
     */
    private Map expectedTotals;
    /**
     * Running item total per MAC, summed across packets and cleared only when a sync starts with a
     * non-zero size.
     */
    private Map receivedCounts;

    /**
     * The handler both posts and removes every timeout task, so timeouts run on its looper's
     * thread.
     */
    public HistoryDataSyncer(Handler handler) {
        syncStates = new HashMap();
        timeoutTasks = new HashMap();
        expectedTotals = new HashMap();
        receivedCounts = new HashMap();
        this.handler = handler;
    }

    /**◇
     * 接收数据处理.
     *
     * @param deviceInfo            蓝牙设备数据
     * @param deviceData            扩展数据
     * @param receiveDataCallback   数据接收回调
     * @param data                  原始数据
     */
    public void onReceiveData(LsDeviceInfo deviceInfo, Object deviceData, ReceiveDataCallback receiveDataCallback, byte[] data) {
        // Any exception below, such as a null data array for an uncounted type, is reported
        // through logMessage instead of reaching the caller.
        try {
            //核实数据合规性：
            if (deviceInfo == null || deviceData == null || receiveDataCallback == null)
                return;
            // Only devices whose protocol type equals A5, ignoring case, are tracked; others
            // return with no callback.
            if (!ProtocolType.A5.toString().equalsIgnoreCase(deviceInfo.getProtocolType()))
                return;
            String macAddress = deviceInfo.getMacAddress();
            if (deviceData instanceof PedometerInfo) {
                // A PedometerInfo begins a new round: dropping the old state, even END, lets
                // notifyState report START again.
                if (syncStates.containsKey(macAddress))
                    syncStates.remove(macAddress);
                Integer dataSize = ((PedometerInfo) deviceData).getMeasurementDataSize();
                expectedTotals.remove(macAddress);
                // A null or zero size leaves no expected total, so later packets are not counted
                // and no START is sent here.
                if (dataSize != null && dataSize != 0) {
                    notifyState(receiveDataCallback, macAddress, DataSyncingState.START, 0);
                    expectedTotals.put(macAddress, dataSize);
                    // The running count restarts only when a real sync begins.
                    receivedCounts.remove(macAddress);
                    cancelTimeout(macAddress);
                    // Opens the two-second window; if no packet arrives within it, SyncTimeoutTask
                    // reports END.
                    scheduleTimeout(macAddress, receiveDataCallback);
                }
            } else {//非PedometerInfo数据。
                // Counting mode: a PedometerInfo with a non-zero size has set the expected total
                // for this device.
                if (expectedTotals.get(macAddress) != null) {
                    // 同步已结束则忽略。
                    if (isSyncEnded(macAddress)) {
                        return;
                    }
                    // Weighted item count of this packet, added to the stored total, which starts
                    // at 0.
                    int countReader = countReceivedItems(deviceData, data);
                    countReader += receivedCounts.get(macAddress) == null ? 0 : (Integer) receivedCounts.get(macAddress);
                    receivedCounts.put(macAddress, countReader);
                    // Integer percent, for example 30 of 50 items gives 30*100/50 = 60; capped at
                    // 99 so 100 is only sent with END.
                    int process = Math.min(((Integer) receivedCounts.get(macAddress)) * 100 / ((Integer) expectedTotals.get(macAddress)), 99);
                    // For example 50 expected and 30 received leaves 20; a negative value means
                    // more arrived than expected and is still treated as done.
                    int remain = ((Integer) expectedTotals.get(macAddress)) - ((Integer) receivedCounts.get(macAddress));

                    // 数据已同步完。
                    if (remain <= 0) {
                        // Cancelled so the pending task cannot send a second END; notifyState
                        // would also reject it once END is stored.
                        cancelTimeout(macAddress);
                        notifyState(receiveDataCallback, macAddress, DataSyncingState.END, 100);
                    } else {
                        // Restarting on each packet makes the two seconds measure idle time
                        // between packets, not total sync time.
                        cancelTimeout(macAddress);
                        scheduleTimeout(macAddress, receiveDataCallback);
                        notifyState(receiveDataCallback, macAddress, DataSyncingState.SYNCING, process);
                    }
                } else if (deviceData instanceof PedometerSleepData || deviceData instanceof PedometerHeartRateData) {
                    // 数据项多于4个并且还未完成同步.
                    if (hasEnoughItems(deviceData) && !isSyncEnded(macAddress)) {
                        // Without a PedometerInfo total, a sleep or heart rate packet of more than
                        // four items starts a sync of unknown size; START is sent only if no state
                        // is stored, while the timeout restarts on each such packet so END follows
                        // two seconds after the last one.
                        notifyState(receiveDataCallback, macAddress, DataSyncingState.START, 0);
                        cancelTimeout(macAddress);
                        scheduleTimeout(macAddress, receiveDataCallback);
                    }
                }
            }
        } catch (Exception exception) {
            String exceptionData = "start receive historyData err, " + exception.toString();
            // deviceInfo cannot be null here, since a null one returns before any code that could
            // throw.
            logMessage(deviceInfo.getMacAddress(), exceptionData, false);
        }
    }

    /**◇
     * 停止接收.
     *
     * @param broadcastId 广播ID.
     */
    public void stopReceiving(String broadcastId) {
        // Turns the broadcast ID into the colon form used as map keys, or null for a null or empty
        // ID.
        String mac = formatMacAddress(broadcastId);
        try {
            if (mac != null) {
                // Only the timeout is cancelled; the device's state and counts stay, so no END is
                // reported for it.
                SyncTimeoutTask task = (SyncTimeoutTask) timeoutTasks.get(mac);
                if (task != null)
                    handler.removeCallbacks(task);
                timeoutTasks.remove(mac);
            } else {
                // Reached only for a null or empty broadcast ID, so the logged MAC is null.
                logWarning(mac, "stop receive history data err, broadcastID=" + broadcastId);
            }
        } catch (Exception exception) {
            logMessage(mac, "stop receive history data err," + exception.toString(), false);
        }
    }

    /**◇
     * 取消所有对象的同步超时计时器.
     */
    public void cancelAllTimeouts() {
        // Removes each pending task from the handler so no END fires; syncStates is left as it is.
        for (String mac : (Set<String>) timeoutTasks.keySet()) {
            SyncTimeoutTask timeoutTask = (SyncTimeoutTask) timeoutTasks.get(mac);
            if (timeoutTask != null)
                handler.removeCallbacks(timeoutTask);
        }
        // Cleared after the loop, since removing entries while iterating the HashMap key set would
        // throw.
        timeoutTasks.clear();
    }

    /**◇
     * 数据计数量统计.
     *
     * @param deviceData 扩展数据
     * @param data       原始数据
     * @return 数据计数量
     */
    private int countReceivedItems(Object deviceData, byte[] data) {
        int countNumber;
        if (deviceData instanceof PedometerSleepData) {
            countNumber = ((PedometerSleepData) deviceData).getSleeps().size();
        } else if (deviceData instanceof PedometerHeartRateData) {
            countNumber = ((PedometerHeartRateData) deviceData).getHeartRates().size();
        } else if (deviceData instanceof PedometerRunningCalorieData) {
            // Calorie and pace entries count as two items each, so 5 calorie entries add 10 toward
            // the expected total.
            countNumber = ((PedometerRunningCalorieData) deviceData).getCalories().size() * 2;
        } else if (deviceData instanceof PedometerSportsCalorieData) {
            countNumber = ((PedometerSportsCalorieData) deviceData).getCalories().size() * 2;
        } else if (deviceData instanceof PedometerSportsHeartRateData) {
            countNumber = ((PedometerSportsHeartRateData) deviceData).getHeartRates().size();
        } else if (deviceData instanceof PedometerSportsPace) {
            countNumber = ((PedometerSportsPace) deviceData).getPaces().size() * 2;
        } else {
            // Any other type counts the raw bytes minus one; a null data array throws here and is
            // caught in onReceiveData.
            countNumber = data.length - 1;
        }
        return countNumber;
    }

    /**◇
     * 保持同步状态、回调状态.
     *
     * @param receiveDataCallback  同步回调.
     * @param macAddress           Mac地址.
     * @param dataSyncingState     数据同步状态.
     * @param syncProcess          同步进度.
     */
    void notifyState(ReceiveDataCallback receiveDataCallback, String macAddress, DataSyncingState dataSyncingState, int syncProcess) {
        // Null when no sync has started for the device or after a PedometerInfo cleared it.
        DataSyncingState syncingState = (DataSyncingState) syncStates.get(macAddress);
        switch (dataSyncingState) {
            case START:
                // START is reported only once per round: a stored START, SYNCING or END blocks it.
                if (syncingState == null) {
                    syncStates.put(macAddress, dataSyncingState);
                    receiveDataCallback.onHistoryDataNotify(macAddress, DataSyncingState.START, syncProcess);
                    // Only START and END transitions are logged; per-packet SYNCING updates are
                    // not.
                    logWarning(macAddress, "callback sync history state " + dataSyncingState);
                }
                break;
            case SYNCING:
                // SYNCING needs a prior START or SYNCING; before START or after END the progress
                // is dropped.
                if (syncingState != null && (syncingState == DataSyncingState.START || syncingState == DataSyncingState.SYNCING)) {
                    syncStates.put(macAddress, dataSyncingState);
                    receiveDataCallback.onHistoryDataNotify(macAddress, DataSyncingState.SYNCING, syncProcess);
                }
                break;
            case END:
                // END is accepted once per round, from START or SYNCING, so a late timeout after
                // END sends nothing.
                if (syncingState != null && (syncingState == DataSyncingState.START || syncingState == DataSyncingState.SYNCING)) {
                    syncStates.put(macAddress, dataSyncingState);
                    receiveDataCallback.onHistoryDataNotify(macAddress, DataSyncingState.END, syncProcess);
                    logWarning(macAddress, "callback sync history state " + dataSyncingState);
                }
                break;
            default:
                break;
        }
    }

    /**◇
     * 验证当前同步状态.
     *
     * @param macAddress Mac地址.
     * @return 是/否
     */
    private boolean isSyncEnded(String macAddress) {
        DataSyncingState syncingState = (DataSyncingState) syncStates.get(macAddress);
        // True only when the stored state is END; a null or any other state gives false.
        boolean isState = false;
        if (syncingState != null)
            isState = syncStates.get(macAddress) == DataSyncingState.END;
        return isState;
    }

    /**◇
     * 验证数据项数量是否多于4个.
     *
     * @param deviceData 扩展数据
     * @return 是/否
     */
    private boolean hasEnoughItems(Object deviceData) {
        if (deviceData == null)
            return false;
        // Only sleep and heart rate data can qualify; every other type gives false.
        boolean isEnough = false;
        if (deviceData instanceof PedometerSleepData) {
            // Strictly more than four, so a packet of exactly 4 items does not start a sync.
            isEnough = ((PedometerSleepData) deviceData).getSleeps().size() > 4;
        } else if (deviceData instanceof PedometerHeartRateData) {
            isEnough = ((PedometerHeartRateData) deviceData).getHeartRates().size() > 4;
        }
        return isEnough;
    }

    /**◇
     * 警告数据写入.
     *
     * @param macAddress               Mac地址.
     * @param startReceiveHistoryData  数据日志.
     */
    private void logWarning(String macAddress, String startReceiveHistoryData) {
        // Passes true as the isWarning flag.
        logMessage(macAddress, startReceiveHistoryData, true);
    }

    /**◇
     * 通用数据写入.
     *
     * @param macAddress              Mac地址.
     * @param startReceiveHistoryData 数据日志.
     * @param isWarning               是否警告
     */
    private void logMessage(String macAddress, String startReceiveHistoryData, boolean isWarning) {
        // Warnings and errors both use the Warning_Message event type; only the boolean flag tells
        // them apart.
        EventReporter.getInstance().report(macAddress, LogEventType.Warning_Message, isWarning, startReceiveHistoryData, null);
    }

    /**◇
     * 为Mac补齐符号.
     *
     * @param mac Mac地址.
     * @return 带符号的Mac地址.
     */
    private String formatMacAddress(String mac) {
        // Null or empty input gives null, which stopReceiving treats as an error.
        if (mac == null || mac.equals(""))
            return null;
        StringBuilder stringBuilder = new StringBuilder(mac);
        // The i++ inside insert plus i += 2 steps three places, skipping the added colon: A1B2C3
        // becomes A1:B2C3 at i=2, then A1:B2:C3 at i=5, and the loop stops at i=8 with no trailing
        // colon.
        for (int i = 2; i < stringBuilder.length(); i += 2) {
            stringBuilder.insert(i++, ':');
        }
        return stringBuilder.toString();
    }

    /**◇
     * 取消超时执行.
     *
     * @param macAddress 设备对应的Mac地址.
     */
    private void cancelTimeout(String macAddress) {
        // Removes the runnable from the handler and from the map together so they stay in step; a
        // missing entry does nothing.
        SyncTimeoutTask timeout = (SyncTimeoutTask) timeoutTasks.get(macAddress);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeoutTasks.remove(macAddress);
        }
    }

    /**◇
     * 初始化超时任务，写入Map、执行.
     *
     * @param macAddress          设备对应的Mac地址.
     * @param receiveDataCallback 数据接收、同步状态返回接口.
     */
    private void scheduleTimeout(String macAddress, ReceiveDataCallback receiveDataCallback) {
        // Stored before posting so the task finds and removes its entry when it runs; any existing
        // entry for the MAC is replaced.
        SyncTimeoutTask timeout = new SyncTimeoutTask(this, macAddress, receiveDataCallback);
        timeoutTasks.put(macAddress, timeout);
        handler.postDelayed(timeout, timeoutMillis);
    }
}
