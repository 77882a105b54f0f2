/*
 * Per-device base that holds the session state shared by its subclasses and by the timeout tasks
 * of this package, which read fields such as deviceId, deviceInfo, logTag and connectState
 * directly. The constructor creates the tasks, normalizes the address and starts the worker
 * thread. The schedule methods post each timeout on that thread's handler, and the cancel methods
 * remove them again. When the connect, discovery or read timeout fires, its task reports an error
 * and then calls onConnectTimeout or onWorkerStop, so the subclass decides how to recover. release
 * should come last, because it clears handlerThread and turns every later schedule call into a
 * no-op.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.BleConstants;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.core.retry.ConnectionRetryStore;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.ActionEvent;

import java.util.List;
import java.util.Queue;

/**
 * Base for one device's GATT session. It owns a dedicated HandlerThread that runs its timeout
 * tasks and messages until release().
 */
@SuppressLint({"DefaultLocale"})
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class DeviceWorker extends BleBaseManager implements WorkerCallbacks {

    public LsDeviceInfo deviceInfo;
    public String deviceId;
    // Created by a field initializer, so it exists before the constructor body runs.
    public Runnable reconnectTask = new ReconnectTask(this);
    public Queue<BleCommand> resultQueue;
    public BleCommand operation;
    public DeviceState state;
    public Queue<GattCharacteristicInfo> taskQueue;
    public Queue<GattCharacteristicInfo> serviceQueue;
    public Queue<GattCharacteristicInfo> characteristicQueue;
    public Queue<GattCharacteristicInfo> descriptorQueue;
    public ConnectStep measureHandler;
    public Queue<ActionEvent> messageQueue;
    public boolean connected;
    public String lastAddress;
    public GattServiceType serviceType;
    public Runnable readTimeoutTask;
    public HandlerThread handlerThread;
    public Handler handler;
    public int timeoutValue;
    public String logTag;
    protected Context context;
    protected GattEventListener listener;
    protected boolean logEnabled;
    protected boolean released;
    protected ActionEvent callbackTask;
    protected CharacteristicStatus characteristicStatus;
    protected GattCharacteristicInfo currentRead;
    protected Runnable connectTimeoutTask;
    protected Runnable discoverTimeoutTask = new DiscoverTimeoutTask(this);
    protected Runnable writeTimeoutTask = new WriteTimeoutTask(this);
    protected GattCharacteristicInfo pendingRead;
    protected boolean readyFlag;
    protected GattCharacteristicInfo pendingWrite;
    protected List<String> pendingWrites;
    protected List<String> commandQueue;
    protected BluetoothGatt createdGatt;
    protected BluetoothGatt gatt;
    protected boolean notifyEnabled;
    protected int retryCount;
    // A value of 0 or below means it was never set, which getLastActiveTime reads as "0" and
    // getTimePeriod as UNKNOWN.
    protected long lastActiveTime;
    protected DisconnectStatus disconnectStatus;
    // DiscoverTimeoutTask compares this with CONNECTED_SUCCESS to decide whether a late discovery
    // timeout is only logged.
    protected DeviceConnectState connectState;
    protected boolean disconnectRequested;
    protected boolean busy;
    // onConnectTimeout can read this to tell a discovery timeout from a plain connect timeout.
    protected boolean serviceDiscoveryTimedOut;
    protected boolean stopped;
    protected List<BluetoothGattService> discoveredServices;
    protected String address;
    protected DeviceCallback deviceType;
    protected List<String> readQueue;

    public DeviceWorker(String address) {
        // The reconnect, discover and write tasks already exist from field initializers, so all
        // five tasks exist before any schedule or cancel call can reach them.
        this.connectTimeoutTask = new ConnectTimeoutTask(this);
        this.readTimeoutTask = new ReadTimeoutTask(this);
        this.address = address;
        // Normalizes the address, e.g. "aa:bb:cc:01:02:03" becomes "AABBCC010203". An empty or
        // null address is kept unchanged.
        if (!TextUtils.isEmpty(address))
            this.address = new String(address).replace(":", "").toUpperCase();
        // The thread name uses the normalized address, e.g. "WorkerHandler[AABBCC010203]".
        this.handlerThread = new HandlerThread("WorkerHandler[" + this.address + "]");
        this.handlerThread.start();
        // The handler is bound to the worker thread's looper, so posted tasks and messages run
        // there and not on the caller's thread.
        this.handler = new WorkerHandler(this, this.handlerThread.getLooper());
        // 10 is Thread.MAX_PRIORITY.
        this.handlerThread.setPriority(10);
    }

    // ReadTimeoutTask calls this on the worker thread after it reports a read timeout.
    protected abstract void onWorkerStop();

    public LsDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    // Reports the released field. The stopped field is a separate flag.
    public boolean isStopped() {
        return this.released;
    }

    public CharacteristicStatus getCharacteristicStatus() {
        return this.characteristicStatus;
    }

    protected abstract void handleWorkerMessage(Message message);

    protected abstract void onWriteTimeout();

    // After this, handlerThread is null. The schedule methods then do nothing, and handleReconnect
    // refuses to reconnect.
    public void release() {
        // The class name appears only in the log messages below.
        String obj = getClass().getSimpleName();
        try {
            this.stopped = true;
            cancelCallbacks();
            if (this.handlerThread != null) {
                this.handler.removeCallbacks(null);
                printLogMessage(getSupperLogInfo(this.logTag, "clear worker:" + obj + "[" + this.address + "]", LogEventType.Release_Resources, null, true));
                // quitSafely lets messages that are already due run before the looper ends.
                this.handlerThread.quitSafely();
                // Only handlerThread is cleared. The handler field stays set, so the cancel
                // methods still call into it after release.
                this.handlerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            printLogMessage(getSupperLogInfo(this.logTag, "failed to clear handler,has exception:" + obj, LogEventType.Release_Resources, null, true));
        }
    }

    // Removes all five timeout and reconnect tasks and marks the worker stopped. The thread keeps
    // running.
    protected void cancelCallbacks() {
        try {
            this.stopped = true;
            if (this.handler != null) {
                // removeCallbacks matches by instance, so this only works while these fields still
                // hold the same runnables that were posted.
                this.handler.removeCallbacks(this.connectTimeoutTask);
                this.handler.removeCallbacks(this.reconnectTask);
                this.handler.removeCallbacks(this.readTimeoutTask);
                this.handler.removeCallbacks(this.writeTimeoutTask);
                this.handler.removeCallbacks(this.discoverTimeoutTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Unless cancelTimeouts or cancelCallbacks removes it first, ConnectTimeoutTask runs after
    // CONNECTION_REQUEST_TIME ms.
    public void scheduleConnectTimeout() {
        // A null handlerThread means release has run, so nothing is posted to a thread that is
        // quitting.
        if (this.handlerThread == null || this.handler == null) return;
        // Removing before posting keeps at most one pending connect timeout.
        this.handler.removeCallbacks(this.connectTimeoutTask);
        this.handler.postDelayed(this.connectTimeoutTask, BleConstants.CONNECTION_REQUEST_TIME);
    }

    // A discovery timeout that fires after the state has reached CONNECTED_SUCCESS is only logged.
    protected void scheduleDiscoverTimeout() {
        if (this.handlerThread == null || this.handler == null) return;
        this.handler.removeCallbacks(this.discoverTimeoutTask);
        this.handler.postDelayed(this.discoverTimeoutTask, BleConstants.DISCOVER_SERVICE_TIMEOUT);
    }

    /**
     * 每尝试一次写操作都需要重置这个定时器
     * 如果超时 {@link #onWriteTimeout()}
     */
    protected void scheduleWriteTimeout() {
        if (this.handlerThread == null || this.handler == null) return;
        this.handler.removeCallbacks(this.writeTimeoutTask);
        // 15 * 1000 = 15000 ms.
        this.handler.postDelayed(this.writeTimeoutTask, 15 * 1000);
    }

    public void cancelReconnect() {
        // This also sets stopped, although only the reconnect task is removed.
        this.stopped = true;
        if (this.handler != null) this.handler.removeCallbacks(this.reconnectTask);
    }

    // Leaves the read and write timeouts in place.
    public void cancelTimeouts() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.connectTimeoutTask);
            this.handler.removeCallbacks(this.reconnectTask);
            this.handler.removeCallbacks(this.discoverTimeoutTask);
        }
    }

    public void cancelReadTimeout() {
        if (this.handler != null) this.handler.removeCallbacks(this.readTimeoutTask);
    }

    protected void cancelWriteTimeout() {
        if (this.handler != null) this.handler.removeCallbacks(this.writeTimeoutTask);
    }

    public String getDisplayAddress() {
        // The lookup is keyed by deviceId, not by the normalized address field.
        return ConnectionRetryStore.getInstance().getRecord(this.deviceId);
    }

    protected String getLastActiveTime() {
        // Returns "0" until a successful connection has set lastActiveTime.
        if (this.lastActiveTime <= 0) return "0";
        return UuidFormatter.formatTime(this.lastActiveTime);
    }

    public TimePeriod getTimePeriod() {
        // Otherwise the stored time is compared with the current wall-clock time.
        if (this.lastActiveTime <= 0) return TimePeriod.UNKNOWN;
        return UuidFormatter.getTimePeriod(this.lastActiveTime, System.currentTimeMillis());
    }

    protected abstract void onReconnect();

    // Both ConnectTimeoutTask and DiscoverTimeoutTask call this after they report their error.
    protected abstract void onConnectTimeout();

}
