/*
 * Process-wide holder of two mutable UI flags, created lazily with double-checked locking; the
 * volatile field makes a fully constructed instance visible to threads that skip the lock.
 */
package de.syralio.assist.chirper.menu;

public class UISettings {
    private static volatile UISettings instance = null;
    public boolean ENABLE_GC = false;
    public boolean ENABLE_QUICKLOAD = false;

    private UISettings() {}

    public static UISettings getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (UISettings.class) {
            if (instance == null) {
                instance = new UISettings();
            }
        }
        return instance;
    }
}
