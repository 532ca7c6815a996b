/*
 * Stand-in for the time-sync module's reference station, run on this machine (by
 * stubs/reference-station.sh, in a network namespace of its own). It answers each 28-byte
 * "SYNC"+time packet with those 28 bytes followed by its own clock in seconds, 24 characters,
 * sent to the packet's source address and port. Its clock is this machine's wall clock plus the
 * offset it is given.
 * Arguments: address, port, clock offset in seconds.
 */
package de.syralio.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;

public class ReferenceStation {
    public static void main(String[] args) throws Exception {
        double offset = Double.parseDouble(args[2]);
        try (DatagramSocket socket = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])))) {
            System.out.println("listening");
            byte[] buffer = new byte[28];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() != 28 || !new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("SYNC")) {
                    continue;
                }
                Instant now = Instant.now();
                String clock = String.format(Locale.US, "%24.16e", now.getEpochSecond() + now.getNano() / 1e9 + offset);
                byte[] reply = new byte[52];
                System.arraycopy(buffer, 0, reply, 0, 28);
                System.arraycopy(clock.getBytes(StandardCharsets.US_ASCII), 0, reply, 28, 24);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        }
    }
}
