/*
 * Keeps one manager per process that turns accessory reports into an open USB bridge and relays
 * the bridge's open and close to a single OnRCManagerListener. Control runs from startCheck or
 * startCheck2 through the monitor to onAccessoryGot and then openBridge, which reuses the bridge
 * in one of three fields or builds it. closeConnect releases all three bridges while the monitor
 * keeps going; onDestroy also stops polling and drops the singleton, so the next getInstance
 * builds a new manager. Commands for the remote controller itself go only through the Saga bridge
 * and are dropped without notice when that bridge is not open.
 */
package com.evralix.remotecontrol.main;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.usb.IAccessoryEngineCallBack;
import com.evralix.remotecontrol.usb.UsbAccessoryMonitor;
import com.evralix.remotecontrol.usb.accessory.AccessoryEngine;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.remotecontrol.usb.saga.UsbSagaConnection;
import com.evralix.remotecontrol.usb2.UsbAccessoryConnection;

/**
 * Process-wide manager of the remote-control USB link. UsbAccessoryMonitor reports the model of the
 * attached accessory, openBridge opens it with the bridge that serves that model, and the bridge's
 * openUsbModel and closeUsbModel become onUsbOpen and onUsbClose. Build it on the main thread: the
 * monitor reports through a Handler of the constructing thread.
 * <p>
 * Models: "AR8020" opens UsbSagaConnection (RC_KUXINWEI, port 3004), "O2PLUS" the older O2 Plus
 * controller's AccessoryEngine (RC_O2PLUS_OLD, port 3008), and any other accessory the O2
 * controller's UsbAccessoryConnection (RC_O2, port 7088).
 */
public class GduRCManager implements IRCManager {

    /** The remote controller's address in the frames sent to it, as in UsbUpdateFile_Saga2. */
    private static final byte RC_ADDRESS = 0x20;

    /** The commands GduCommunication.sendFrequencyID and notifyPlaneReverse send the drone. */
    private static final byte CMD_FREQUENCY_ID = 0x0A;

    /**
     * Sent with a single byte by notifyRemoteReverse: 1 when reversed, 0 otherwise.
     */
    private static final byte CMD_REVERSE = 0x0B;

    /**
     * Read and written only under the class lock, in getInstance and onDestroy.
     */
    private static GduRCManager instance;

    private Context context;

    /**
     * The single receiver of reports; a later setOnRCManagerListener replaces it, and every report
     * checks it for null first.
     */
    private OnRCManagerListener listener;

    private UsbAccessoryMonitor monitor;

    /**
     * Each bridge field stays null until its model is first reported, and closeConnect sets it
     * back to null.
     */
    private UsbSagaConnection sagaConnection;

    private AccessoryEngine accessoryEngine;

    private UsbAccessoryConnection accessoryConnection;

    private UsbManager usbManager;

    /**
     * AccessoryEngine's reports: once the accessory is open the drone's data link (type code 21,
     * to the drone's UDP port) is asked for and the link opens; a lost device closes it.
     */
    private final IAccessoryEngineCallBack engineCallBack = new IAccessoryEngineCallBack() {
        @Override
        public void onCreateLinkResult(int linkId, byte typeCode) {
        }

        @Override
        public void onDeviceDisconnected() {
            // closeAccessoryEngine sends onUsbClose only if the engine was still held, so a
            // disconnect after closeConnect reports nothing.
            closeAccessoryEngine();
        }

        @Override
        public void onConnDeviceErr(AccessoryConnType type) {
            // The field is copied to a local variable so that a close that nulls it between the
            // check and the call cannot cause a NullPointerException.
            AccessoryEngine engine = accessoryEngine;
            // OpenAccessoryErr and PutStreamIsNull are ignored here; the engine stays held until
            // it is lost or closeConnect runs.
            if (type == AccessoryConnType.ConnAccessorySuccess && engine != null) {
                engine.sendPrimaryCommand(engine.typeCode21, (short) GduSocketManager.DRONE_PORT);
                if (listener != null) {
                    listener.onUsbOpen(RCUSBType.RC_O2PLUS_OLD);
                }
            }
        }
    };

    private GduRCManager(Context context) {
        this.context = context;
        // The same UsbManager is shared by the monitor and both accessory bridges.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        monitor = new UsbAccessoryMonitor(usbManager);
        monitor.setListener(new UsbAccessoryMonitor.AccessoryListener() {
            @Override
            public void onAccessoryGot(String model) {
                if (listener != null) {
                    // onAOACheck fires before any bridge opens, with the raw model string,
                    // including models that fall to the default bridge.
                    listener.onAOACheck(model);
                }
                // Each report reopens through openBridge, which reuses an existing bridge, so
                // repeated reports of the same model do not stack up bridges.
                openBridge(model);
            }

            @Override
            public void onDeviceGot(String msg) {
            }

            @Override
            public void onAccessoryGotFailed() {
            }

            @Override
            public void onDeviceGotFailed() {
            }
        });
    }

    /**
     * The Context from the first call is kept for the whole life of the singleton, and later calls
     * ignore theirs; it stays referenced until onDestroy clears the instance.
     */
    public static synchronized GduRCManager getInstance(Context context) {
        if (instance == null) {
            instance = new GduRCManager(context);
        }
        return instance;
    }

    public void setOnRCManagerListener(OnRCManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the accessory with the bridge that serves its model; a bridge is built at its first
     * use and kept until closeConnect.
     */
    private void openBridge(String model) {
        // Calling equals on the literal keeps a null model from throwing, so a null model falls to
        // the last branch and opens UsbAccessoryConnection.
        if ("AR8020".equals(model)) {
            if (sagaConnection == null) {
                sagaConnection = new UsbSagaConnection(context);
                sagaConnection.setListener(usbListener(RCUSBType.RC_KUXINWEI));
            }
            // connectIfAvailable runs on every report, including for a bridge that was already
            // built.
            sagaConnection.connectIfAvailable();
        } else if ("O2PLUS".equals(model)) {
            if (accessoryEngine == null) {
                accessoryEngine = new AccessoryEngine(context, usbManager, engineCallBack);
            }
            accessoryEngine.refreshAccessory(null);
        } else {
            if (accessoryConnection == null) {
                accessoryConnection = new UsbAccessoryConnection(context, usbManager);
                accessoryConnection.setListener(usbListener(RCUSBType.RC_O2));
            }
            accessoryConnection.onResume();
        }
    }

    /**
     * Each bridge gets one adapter, built with the bridge, that tags openUsbModel with that
     * bridge's RCUSBType; closeUsbModel carries no type. The listener field is read at call time,
     * so a listener set after the bridge was built still gets the reports.
     */
    private OnGDUUsbListener usbListener(final RCUSBType usbType) {
        return new OnGDUUsbListener() {
            @Override
            public void openUsbModel() {
                if (listener != null) {
                    listener.onUsbOpen(usbType);
                }
            }

            @Override
            public void closeUsbModel() {
                if (listener != null) {
                    listener.onUsbClose();
                }
            }
        };
    }

    /**
     * Polling started here is stopped only by onDestroy; closeConnect leaves it running.
     */
    public void startCheck() {
        monitor.startPolling();
    }

    public void startCheck2() {
        monitor.checkAccessory();
    }

    /**
     * The bridges are nulled after release so that the next accessory report builds fresh ones. Of
     * the three, only the engine's close sends onUsbClose from this class.
     */
    public void closeConnect() {
        if (sagaConnection != null) {
            sagaConnection.destroy();
            sagaConnection = null;
        }
        closeAccessoryEngine();
        if (accessoryConnection != null) {
            accessoryConnection.disconnect();
            accessoryConnection = null;
        }
    }

    /**
     * Synchronized so that a disconnect report and closeConnect arriving together close the engine
     * and send onUsbClose only once.
     */
    private synchronized void closeAccessoryEngine() {
        if (accessoryEngine != null) {
            accessoryEngine.close();
            accessoryEngine = null;
            if (listener != null) {
                listener.onUsbClose();
            }
        }
    }

    public void onDestroy() {
        // Polling stops before the bridges close, so that no new report reopens a bridge while
        // closeConnect runs.
        monitor.stopPolling();
        closeConnect();
        synchronized (GduRCManager.class) {
            // The instance is cleared only if it is still this object, so a manager created after
            // this one is left in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void getCOMII_Version(OnGetCOMII_VersionListener listener) {
        if (sagaConnection != null) {
            // When the Saga bridge is not open the request is not sent and the listener is never
            // called.
            sagaConnection.requestVersion(listener);
        }
    }

    /**
     * Returns false when no bridge is open or the write fails.
     */
    public boolean sendFileDataByUsb(byte[] data, int length) {
        // Only the Saga bridge carries file data, so the method returns false even while an O2 or
        // O2 Plus bridge is open.
        return sagaConnection != null && sagaConnection.sendCommand(data, length);
    }

    public void notifyRemoteReverse(boolean isReverse) {
        sendToRemote(CMD_REVERSE, (byte) (isReverse ? 1 : 0));
    }

    public void sendfrequencyID2Remote(byte[] matchId) {
        // matchId goes out unchanged as the frame's payload.
        sendToRemote(CMD_FREQUENCY_ID, matchId);
    }

    /**
     * Every frame is addressed to RC_ADDRESS with 0 as the second byte; nothing is sent while the
     * Saga bridge is closed.
     */
    private void sendToRemote(byte cmd, byte... data) {
        if (sagaConnection != null) {
            sagaConnection.sendRaw(GduCESocket.buildFrame(RC_ADDRESS, (byte) 0, cmd, data));
        }
    }
}
