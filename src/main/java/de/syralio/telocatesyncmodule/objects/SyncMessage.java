package de.syralio.telocatesyncmodule.objects;

public class SyncMessage {
    private double sendingTime, serverSendingTime, receptionTime;

    /**
     * Create a new {@link SyncMessage}
     *
     * @param sendingTime       the local time when the clients sends the message
     * @param serverSendingTime the server time when the server sends the message
     * @param receptionTime     the local time when the clients receives the message
     */
    public SyncMessage(double sendingTime, double serverSendingTime, double receptionTime) {
        this.sendingTime = sendingTime;
        this.serverSendingTime = serverSendingTime;
        this.receptionTime = receptionTime;
    }

    /**
     * Measured on the local clock only, so the server's clock offset does not affect it.
     */
    public double getRtt() {
        return receptionTime - sendingTime;
    }

    public double offset() {
        // Assumes the delay is the same both ways and compares server time with the local
        // midpoint. For example, send 10.0, receive 10.2, server 15.0 gives an offset of 4.9.
        return serverSendingTime - (receptionTime + sendingTime) / 2;
    }
}
