package de.syralio.telocatesyncmodule.utils;

import android.content.Context;
import android.util.Log;

import de.syralio.telocatesyncmodule.R;
import de.syralio.telocatesyncmodule.SendProcessService;
import de.syralio.telocatesyncmodule.objects.SyncMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeSyncUtils {
    private static final String TAG = "TimeSyncUtils";

    public static final int SYNC_HEADER_LENGTH = 4;
    private static final String SYNC_HEADER = "SYNC";
    /**
     * DOUBLE_FORMAT yields 23 characters: digit, point, 17 digits, 'e', 3 exponent digits.
     * encodePacket adds the exponent sign, giving 24.
     */
    private static final int DOUBLE_LENGTH = 24;
    private static final String DOUBLE_FORMAT = "0.00000000000000000E000";

    private static final String SYNC_PREPEND = "";

    private static DatagramSocket socket;

    /**
     * decodePacket adds to this list only while holding SendProcessService.syncMessagesMutex.
     */
    private static List<SyncMessage> syncMessages = new ArrayList<>();

    /**
     * Removes all synchronization messages from the local storage.
     */
    public static void clearSyncMessages() {
        syncMessages.clear();
    }

    /**
     * Closes the communication channel that has been established over a {@link DatagramSocket}.
     */
    public static void closeCommunicationChannel() {
        // Does nothing if the channel was never opened or is already closed.
        if (!isChannelClosed()) {
            socket.close();
        }
    }

    /**
     * Extracts the client sending time and the server sending time from the given packet and
     * takes the current {@link TimeSyncUtils#getThreadSafeElapsedTimeInSec() local time} as
     * reception time.
     * The extracted information is stored in a new {@link SyncMessage}.
     *
     * @param packet the received packet
     */
    private static void decodePacket(String packet) {

        // Read before parsing, so parsing time is not counted in the round trip.
        double receptionTime = getThreadSafeElapsedTimeInSec();

        // Fixed layout: 4-char header, then the client sending time (chars 4–27), then the server
        // sending time (chars 28–51).
        String packDataWithoutHeader = packet.substring(SYNC_HEADER_LENGTH,
                DOUBLE_LENGTH + SYNC_HEADER_LENGTH);
        String serverTimeAtSendingLocStr = packet.substring(DOUBLE_LENGTH + SYNC_HEADER_LENGTH, 2 *
                DOUBLE_LENGTH + SYNC_HEADER_LENGTH);
        double timeAtSendingLoc = Double.parseDouble(packDataWithoutHeader);

        double serverTimeAtSendingLoc =
                Double.parseDouble(serverTimeAtSendingLocStr);

        SyncMessage syncMessage = new SyncMessage(timeAtSendingLoc, serverTimeAtSendingLoc,
                receptionTime);
        // This mutex is shared with SendProcessService.
        synchronized (SendProcessService.syncMessagesMutex) {
            syncMessages.add(syncMessage);
        }
    }

    private static String encodePacket(Context context, String header, String data) {
        String strElapsedTime = "";
        // Only SYNC packets get a timestamp. Any other header is logged and sent without one.
        if (SYNC_HEADER.equals(header)) {
            // Locale.US guarantees a '.' decimal separator, which Double.parseDouble on the reply
            // expects.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat df = new DecimalFormat(DOUBLE_FORMAT, symbols);
            double elapsedTime = getThreadSafeElapsedTimeInSec();
            strElapsedTime = df.format(elapsedTime).toLowerCase();

            // DecimalFormat writes no '+' for positive exponents. Adding one keeps every value 24
            // characters, e.g. "e002" becomes "e+002".
            if (!strElapsedTime.contains("e-")) {
                strElapsedTime = strElapsedTime.replace("e", "e+");
            }

        } else {
            Log.e(TAG, context.getString(R.string
                    .error_message_encode_packet_method));
        }

        // For SYNC this is "SYNC" plus 24 characters. The reply adds the server's 24 characters
        // after this.
        return header + data + strElapsedTime;
    }

    public static SyncMessage getSyncMessage(int i) {
        return syncMessages.get(i);
    }

    public static ArrayList<SyncMessage> getSyncMessages() {
        // Returns the live list, not a copy. The cast works because the field holds an ArrayList.
        return (ArrayList<SyncMessage>) syncMessages;
    }


    public static int getSyncMessagesCount() {
        return syncMessages.size();
    }

    /**
     * Calculates the current client time, synchronized to the server, using a linear equation.
     * The equation arises from approximating the current clock offset from the server using
     * offsets from past iterations of the clock synchronization process. Slightly outdated
     * synchronization approximations are thus compensated. The clock offset approximation is
     * than added to {@link TimeUtils#getElapsedTimeInSec() the local time}.
     *
     * @return the (synchronized) current client time.
     */
    public static double getSyncedTime() {

        double drift = 0;

        synchronized (SendProcessService.timeMutex) {
            // Drift is applied only after a first synchronization has set mLastSynchro. For
            // example, a drift of 1e-5 with 100 s since the last sync adds 0.001 s.
            if (SendProcessService.mLastSynchro > 0) {
                drift = SendProcessService.mClockDrift * (TimeUtils.getElapsedTimeInSec() -
                        SendProcessService.mLastSynchro);
            }
            return SendProcessService.mClockOffset + TimeUtils.getElapsedTimeInSec() + drift;
        }
    }

    /**
     * Thread-safe implementation of
     * {@link TimeUtils#getElapsedTimeInSec()}.
     *
     * @return the time in seconds since the calculation of {@link TimeUtils#mStartTime} in
     * {@link TimeUtils#TimeUtils()}
     */
    public static double getThreadSafeElapsedTimeInSec() {
        synchronized (SendProcessService.timeMutex) {
            return TimeUtils.getElapsedTimeInSec();
        }
    }

    private static boolean isChannelClosed() {
        // A socket that was never opened counts as closed.
        return socket != null ? socket.isClosed() : true;
    }

    /**
     * Open a communication channel on a new {@link DatagramSocket} with the given port.
     *
     * @param port the new channels port
     */
    public static void openCommunicationChannel(int port) {
        try {
            // On failure the stack trace is printed and socket keeps its previous value.
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for an UDP-packet from the synchronization-server on the synchronization-socket. The
     * received packet is decoded and returned.
     *
     * @return the received packet
     */
    public static String receiveAnswerTimePacket() {
        String received = "";
        try {
            // 52 bytes: header plus two 24-character times. Longer datagrams are cut to this size.
            byte[] message = new byte[DOUBLE_LENGTH * 2 + SYNC_HEADER_LENGTH];
            DatagramPacket datagram = new DatagramPacket(message, message.length);
            socket.receive(datagram);
            // Decodes the whole buffer. Fields are read by fixed position, so the reply must fill
            // all 52 bytes.
            received = new String(datagram.getData());
            decodePacket(received);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return received;
    }

    /**
     * Sends a Synchronization ("SYNC") packet ({@link TimeSyncUtils#sendTimePacket}).
     *
     * @param context the App's context, needed for String constants
     * @param address the packet's receivers address
     * @param port    the packet's receivers port
     */
    public static void sendSyncTimePacket(Context context, String address, int port) {
        sendTimePacket(context, SYNC_HEADER, SYNC_PREPEND, address, port);
    }

    /**
     * Encodes a packet using {@link TimeSyncUtils#encodePacket}
     * and sends it to a given IP-address and with a given port.
     *
     * @param context the App's context, needed for String constants
     * @param header  the packet's header, signals the type of the packet
     * @param data    the optional data contained in the packet
     * @param address the packet's receivers address
     * @param port    the packet's receivers port
     */
    private static void sendTimePacket(Context context, String header, String data, String address,
                                       int port) {
        Log.v("TimeSync", "send");
        String packet = encodePacket(context, header, data);
        try {
            // Resolves the address again on every send.
            InetAddress serverAddr = InetAddress.getByName(address);
            byte[] buf = packet.getBytes();
            DatagramPacket datagram = new DatagramPacket(buf, buf.length, serverAddr, port);
            socket.send(datagram);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
