package cysanix.example.eth1610;

import static cysanix.example.eth1610.StandIn.onEdt;
import static cysanix.example.eth1610.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ETHScanTest
{
    /** Opens the window as main does, waits for the named modules, returns them as "name ip port". */
    static List<String> scanThroughWindow(List<String> names) throws Exception {
        MainWindow window = onEdt(() -> {
            MainWindow w = new MainWindow();
            w.setVisible(true);
            return w;
        });
        try {
            // Compares sets, so other modules answering on the network do not hold up the wait.
            waitFor(() -> window.modules.stream().map(sr -> sr.host_name).collect(Collectors.toSet()).containsAll(names));
            Thread.sleep(300); // a repeated answer would arrive by now
            // Keeps only the named modules, sorted, so other devices and answer order do not
            // change the result.
            return onEdt(() -> window.modules.stream().filter(sr -> names.contains(sr.host_name))
                    .map(sr -> sr.host_name + " " + sr.ip + " " + sr.tcp_port).sorted().collect(Collectors.toList()));
        } finally {
            window.scanner.close_action();
            onEdt(() -> { window.dispose(); return null; });
        }
    }

    @Test
    void windowListsEachRunningModuleOnce() throws Exception {
        try (StandIn a = new StandIn("--name", "scan-a", "--port", "17601");
             StandIn b = new StandIn("--name", "scan-b", "--port", "17602")) {
            assertEquals(List.of("scan-a 127.0.0.1 17601", "scan-b 127.0.0.1 17602"), scanThroughWindow(List.of("scan-a", "scan-b")));
        }
    }

    @Test
    void answerThatIsNoModuleOrARepeatIsSkipped() throws Exception {
        // Created unbound, so reuse can be enabled before binding 30303 next to any other
        // listener.
        try (DatagramSocket other = new DatagramSocket(null)) {
            other.setReuseAddress(true);
            other.bind(new InetSocketAddress(30303));
            Thread answerer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[64], 64);
                    // Waits for the scan's request to learn where to send the answers.
                    other.receive(request);
                    // "not a module" has one line, so ETHScan logs and drops it; the valid answer
                    // is sent twice and only one entry is expected.
                    for (String text : new String[]{"not a module", "late\r\n02-00-00-00-00-01\r\n17603\r\n", "late\r\n02-00-00-00-00-01\r\n17603\r\n"}) {
                        byte[] answer = text.getBytes(StandardCharsets.US_ASCII);
                        other.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                } catch (Exception ex) {
                    // the socket closed at the end of the test
                }
            });
            answerer.start();
            assertEquals(List.of("late 127.0.0.1 17603"), scanThroughWindow(List.of("late")));
        }
    }
}
