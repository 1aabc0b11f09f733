/*
 * Stand-in for the ETH1610 Ethernet module (a device this machine lacks), so that the program can
 * run and be tested here. It answers the discovery broadcast on UDP port 30303 and the TCP commands
 * the program sends, from the state given on its command line. Not the device's firmware.
 *
 * java stubs/ETH1610.java [--name NAME] [--port TCP_PORT] [--password PASS] [--volts 12.3]
 *                         [--inputs v1,v2,...,v16]
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ETH1610
{
    static final int MODULE_ID = 16, HARDWARE = 1, FIRMWARE = 3;

    String name = "ETH1610";
    int port = 17494;
    String password = "";
    int volts = 120;
    int[] inputs = new int[16];
    /** Bit n-1 is relay n. */
    int relays = 0;

    public static void main(String[] args) throws IOException {
        ETH1610 module = new ETH1610();
        for (int i = 0; i + 1 < args.length; i += 2){
            String value = args[i + 1];
            switch (args[i]){
                case "--name": module.name = value; break;
                case "--port": module.port = Integer.parseInt(value); break;
                case "--password": module.password = value; break;
                case "--volts": module.volts = (int)Math.round(Double.parseDouble(value) * 10); break;
                case "--inputs": module.inputs = Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray(); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        module.run();
    }

    void run() throws IOException {
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(30303));
        // Listens on the loopback address only, so unlike the device it accepts connections from
        // this machine alone.
        ServerSocket tcp = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        String mac = String.format("02-00-00-00-%02X-%02X", port >> 8 & 0xFF, port & 0xFF);
        Thread discovery = new Thread(() -> answerDiscovery(udp, mac));
        discovery.setDaemon(true);
        discovery.start();
        System.out.println(name + " (" + mac + ") listening on TCP port " + port);
        while (true){
            Socket client = tcp.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    void answerDiscovery(DatagramSocket udp, String mac){
        byte[] answer = (name + "\r\n" + mac + "\r\n" + port + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] buffer = new byte[512];
        try {
            while (true){
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                udp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        } catch (IOException ex) {
            System.out.println("Discovery stopped: " + ex);
        }
    }

    /** One connection: one command, one answer. The password is entered per connection. */
    void serve(Socket client){
        boolean passwordEntered = password.isEmpty();
        try (client){
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true){
                int command = in.read();
                byte[] answer;
                switch (command){
                    case -1: return;
                    case 0x10: answer = new byte[]{MODULE_ID, HARDWARE, FIRMWARE}; break;
                    case 0x20:
                    case 0x21: {
                        int output = in.readUnsignedByte();
                        in.readUnsignedByte(); // time: the program sends 0, the relay stays
                        boolean ok = passwordEntered && output >= 1 && output <= 10;
                        if (ok)
                            setRelay(output, command == 0x20);
                        answer = new byte[]{(byte)(ok ? 0 : 1)};
                        break;
                    }
                    case 0x24: {
                        int state = relayState();
                        answer = new byte[]{(byte)state, (byte)(state >> 8)};
                        break;
                    }
                    case 0x32: {
                        int channel = in.readUnsignedByte();
                        int value = channel >= 1 && channel <= inputs.length ? inputs[channel - 1] : 0;
                        answer = new byte[]{(byte)(value >> 8), (byte)value};
                        break;
                    }
                    case 0x78: answer = new byte[]{(byte)volts}; break;
                    case 0x79: {
                        // The password is the rest of what the program sent with the command.
                        byte[] given = new byte[in.available()];
                        in.readFully(given);
                        passwordEntered = new String(given, StandardCharsets.US_ASCII).equals(password);
                        answer = new byte[]{(byte)(passwordEntered ? 1 : 2)};
                        break;
                    }
                    default: continue;
                }
                out.write(answer);
                out.flush();
            }
        } catch (IOException ex) {
            System.out.println("Connection ended: " + ex.getMessage());
        }
    }

    synchronized void setRelay(int output, boolean on){
        int before = relays;
        if (on)
            relays |= 1 << (output - 1);
        else
            relays &= ~(1 << (output - 1));
        if (relays != before)
            System.out.println("Relay " + output + (on ? " on" : " off"));
    }

    synchronized int relayState(){
        return relays;
    }
}
