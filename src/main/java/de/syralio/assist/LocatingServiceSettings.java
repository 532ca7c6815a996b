/*
 * Holds process-wide flags and a BleSettings object, all reached through getInstance. The flags
 * are public mutable fields; only the creation of the instance is synchronised.
 */
package de.syralio.assist;

import de.syralio.assist.utils.BleSettings;

public class LocatingServiceSettings {
    private static volatile LocatingServiceSettings instance;
    public boolean AUTO_STOP_ON_ERROR = false;
    public boolean FUSION_ENABLED = false;
    public boolean IS_DEBUG = false;
    public boolean HANDLE_TIMEOUT = true;
    public boolean LOG_ENABLED = false;
    public boolean Show_Server_Unreachable_Dialog = false;
    public boolean USE_ID_ONE = false;

    private BleSettings bleSettings = new BleSettings();
    public String RPCPwd = "";

    private LocatingServiceSettings() {

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built object,
     * and the second null check inside the lock stops two threads from each creating one.
     */
    public static LocatingServiceSettings getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (LocatingServiceSettings.class) {
            if (instance == null) {
                instance = new LocatingServiceSettings();
            }
        }
        return instance;
    }

    public BleSettings getBleSettings(){
        return this.bleSettings;
    }
}
