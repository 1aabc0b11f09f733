/*
 * Talks to one module by request and answer over TCP: each command writes its bytes and reads a
 * fixed-length answer. command is synchronized, so the refresh thread and relay calls from other
 * threads never interleave on the stream. connect must run first; it opens the socket, may send
 * the password, reads the firmware and starts a daemon loop that polls supply, relays and the
 * sixteen inputs into volatile fields any thread may read. Every failure passes through error,
 * which sets the shared closed flag and closes the socket, so callbacks hear of at most one error
 * per Module and the loop stops.
 */
package cysanix.example.eth1610;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A TCP connection to one module. After connect, a background thread keeps PSU, DIGITAL_OUTPUTS
 * and ANALOGUE_INPUTS current; errors go to the subscribed callbacks, and out as exceptions only
 * from connect.
 */
public class Module
{
    public interface ErrorCallback
    {
        void moduleError(String message);
    }

    /**
     * One value read from the module.
     */
    public static class IOValue
    {
        /**
         * Volatile, so values written by the refresh thread are seen by readers on other threads.
         */
        public volatile int data;
    }

    public volatile int FIRMWARE;
    /** Supply volts times ten. */
    public volatile int PSU;
    /** Relays 1-8 in bits 0-7 of element 0, relays 9-10 in bits 0-1 of element 1. */
    public final IOValue[] DIGITAL_OUTPUTS = newValues(2);
    /** Analogue inputs 1-16, 0-1023 each. */
    public final IOValue[] ANALOGUE_INPUTS = newValues(16);

    final String ip;
    final int port;
    final String pass;
    List<ErrorCallback> callbacks = new CopyOnWriteArrayList<>();
    Socket socket = null;
    DataInputStream in;
    OutputStream out;
    /**
     * Set once and never cleared, so after close or an error every command, and so any later
     * connect, fails.
     */
    final AtomicBoolean closed = new AtomicBoolean();

    public Module(String ip, int port, String pass)
    {
        this.ip = ip;
        this.port = port;
        this.pass = pass;
    }

    private static IOValue[] newValues(int count){
        IOValue[] values = new IOValue[count];
        for (int i = 0; i < count; ++i)
            values[i] = new IOValue();
        return values;
    }

    public void subscribeForErrors(ErrorCallback callback){
        callbacks.add(callback);
    }

    /**
     * Connects, enters the password where one is given, reads the firmware version and starts the
     * refresh. A failure, such as a refused password, is reported through the callbacks once, then
     * thrown.
     */
    public void connect() throws IOException {
        try {
            socket = new Socket(ip, port);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (!pass.isEmpty()){
                byte[] passBytes = pass.getBytes(StandardCharsets.US_ASCII);
                byte[] request = new byte[passBytes.length + 1];
                // The password follows the 0x79 code in the same write; "secret" gives 7 bytes. An
                // answer of 1 means accepted.
                request[0] = 0x79;
                System.arraycopy(passBytes, 0, request, 1, passBytes.length);
                if (command(1, request)[0] != 1){
                    // This error already sets closed, so the catch below calls error again without
                    // effect and the callbacks hear of it once.
                    error("The module refused the password.");
                    throw new IOException("password refused");
                }
            }
            // The third byte of the 0x10 answer, taken as unsigned.
            FIRMWARE = command(3, (byte)0x10)[2] & 0xFF;
            Thread refresh = new Thread(this::refreshLoop, "Module " + ip + ":" + port);
            refresh.setDaemon(true);
            refresh.start();
        } catch (IOException ex) {
            error("Could not connect to the module (" + ex + ").");
            throw ex;
        }
    }

    private void refreshLoop(){
        try {
            while (!closed.get()){
                // One byte of tenths: 245 means 24.5 V.
                PSU = command(1, (byte)0x78)[0] & 0xFF;
                byte[] outputs = command(2, (byte)0x24);
                DIGITAL_OUTPUTS[0].data = outputs[0] & 0xFF;
                DIGITAL_OUTPUTS[1].data = outputs[1] & 0xFF;
                for (int channel = 1; channel <= 16; ++channel){
                    byte[] value = command(2, (byte)0x32, (byte)channel);
                    // High byte first: 0x03, 0xFF gives 3 << 8 | 255 = 1023.
                    ANALOGUE_INPUTS[channel - 1].data = (value[0] & 0xFF) << 8 | value[1] & 0xFF;
                }
                Thread.sleep(100);
            }
        } catch (IOException ex) {
            error("Connection to the module lost (" + ex + ").");
        } catch (InterruptedException ex) {
            // nothing interrupts the refresh; it ends when closed
        }
    }

    /**
     * Sends one command and reads its answer of the given length, one command at a time.
     */
    synchronized byte[] command(int answerLength, byte... request) throws IOException {
        if (socket == null || closed.get())
            throw new IOException("not connected");
        out.write(request);
        out.flush();
        byte[] answer = new byte[answerLength];
        in.readFully(answer);
        return answer;
    }

    public void digitalOutputActive(int output, int time){
        switchOutput(0x20, output, time);
    }

    public void digitalOutputInactive(int output, int time){
        switchOutput(0x21, output, time);
    }

    private void switchOutput(int code, int output, int time){
        try {
            // An answer of 0 means switched; the casts keep only the low 8 bits of output and
            // time.
            if (command(1, (byte)code, (byte)output, (byte)time)[0] != 0)
                error("The module refused to switch relay " + output + ".");
        } catch (IOException ex) {
            error("Relay " + output + " could not be switched (" + ex + ").");
        }
    }

    /**
     * Closes the module and reports to the callbacks, once, and only if it was not closed before.
     */
    private void error(String message){
        // getAndSet lets only the first caller through, even when the refresh thread and a caller
        // fail at once.
        if (closed.getAndSet(true))
            return;
        close();
        // Callbacks run on whichever thread failed: the caller of connect or of a relay method, or
        // the refresh thread.
        for (ErrorCallback callback : callbacks)
            callback.moduleError(message);
    }

    /**
     * Ends the refresh and the connection. Safe to call from a callback, and when connect failed.
     */
    public void close(){
        // Set before the socket closes, so the refresh loop's resulting IOException counts as a
        // close rather than a lost connection.
        closed.set(true);
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
