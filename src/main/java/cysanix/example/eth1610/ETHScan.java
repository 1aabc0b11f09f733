/*
 * Finds modules on the network. udpAction closes any earlier scan, sends one request datagram and
 * starts a daemon thread that turns each answer into a ScanResult and hands it to every registered
 * delegate on the Swing event thread. The socket field is shared between calls so that
 * close_action can end the running scan; the blocked receive then throws, and that ends the
 * thread. A delegate added during a scan gets only the answers delivered after it joins the list.
 */
package cysanix.example.eth1610;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Finds modules by one UDP broadcast to port 30303. Each module answers with its host name, MAC
 * address and TCP port, one per line; the sender of the answer is the module's address.
 */
public class ETHScan
{
    public interface ETHScanDelegate
    {
        void moduleFound(ScanResult sr);
    }

    static final int DISCOVERY_PORT = 30303;
    /**
     * Copy-on-write, so the event thread can loop over the delegates while another thread adds
     * one.
     */
    List<ETHScanDelegate> delegates = new CopyOnWriteArrayList<>();
    DatagramSocket socket = null;

    public void addDelegate(ETHScanDelegate delegate){
        delegates.add(delegate);
    }

    /**
     * Sends the discovery datagram and returns at once. Answers are received on a background
     * thread until close_action, and handed to the delegates on the Swing event thread.
     */
    public void udpAction(){
        // Closing first ends the previous receive thread, so two calls never leave two sockets
        // listening.
        close_action();
        try {
            DatagramSocket s = new DatagramSocket();
            socket = s;
            s.setBroadcast(true);
            // The ethscan.address system property can replace the limited broadcast address, for
            // example with a single host.
            InetAddress address = InetAddress.getByName(System.getProperty("ethscan.address", "255.255.255.255"));
            byte[] request = "Discovery".getBytes(StandardCharsets.US_ASCII);
            s.send(new DatagramPacket(request, request.length, address, DISCOVERY_PORT));
            // The thread gets the local socket, not the field, so it keeps its own socket even
            // after a later scan replaces the field.
            Thread receiver = new Thread(() -> receive(s), "ETHScan");
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException ex) {
            Logger.getLogger(ETHScan.class.getName()).log(Level.SEVERE, null, ex);
            // Releases a socket that was created before a failed send.
            close_action();
        }
    }

    private void receive(DatagramSocket s){
        // Each answer is turned into a String before the next receive, so one buffer can be
        // reused; text beyond 512 bytes is cut off.
        byte[] buffer = new byte[512];
        while (!s.isClosed()){
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException ex) {
                return; // close_action closed the socket
            }
            // A trailing "\r\n" gives no extra element, so
            // "late\r\n02-00-00-00-00-01\r\n17603\r\n" splits into three lines.
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split("\r\n");
            try {
                // The answer's lines are name, MAC, port, but the constructor takes the port
                // before the MAC. "not a module" has one line, so lines[2] throws
                // ArrayIndexOutOfBoundsException; a non-numeric port throws NumberFormatException;
                // both are caught below.
                ScanResult sr = new ScanResult(packet.getAddress().getHostAddress(), lines[0].trim(), Integer.parseInt(lines[2].trim()), lines[1].trim());
                SwingUtilities.invokeLater(() -> {
                    for (ETHScanDelegate delegate : delegates)
                        delegate.moduleFound(sr);
                });
            } catch (RuntimeException ex) {
                Logger.getLogger(ETHScan.class.getName()).log(Level.WARNING, "Not a module answer", ex);
            }
        }
    }

    /**
     * Ends the scan. Does nothing when no scan is running.
     */
    public void close_action(){
        if (socket != null)
            socket.close();
        socket = null;
    }
}
