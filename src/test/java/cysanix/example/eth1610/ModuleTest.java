package cysanix.example.eth1610;

import static cysanix.example.eth1610.StandIn.onEdt;
import static cysanix.example.eth1610.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ModuleTest
{
    @Test
    void windowConnectsShowsValuesAndTogglesRelays() throws Exception {
        // 24.5 volts become the PSU byte 245; the last input, 1023, checks that both bytes of a
        // reading are joined.
        try (StandIn device = new StandIn("--volts", "24.5", "--inputs", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,1023")) {
            MainWindow window = onEdt(MainWindow::new);
            // a typed address, on the port field's default 17494 and no password
            onEdt(() -> { window.connectToModule(new ScanResult("127.0.0.1", "", 0, "")); return null; });
            Module module = window.module;
            try {
                assertEquals(3, module.FIRMWARE);
                waitFor(() -> module.PSU == 245 && module.ANALOGUE_INPUTS[0].data == 1 && module.ANALOGUE_INPUTS[15].data == 1023);
                onEdt(() -> { window.toggleOutput(3); window.toggleOutput(10); return null; });
                waitFor(() -> module.DIGITAL_OUTPUTS[0].data == 0x04 && module.DIGITAL_OUTPUTS[1].data == 0x02);
                onEdt(() -> { window.toggleOutput(3); return null; });
                waitFor(() -> module.DIGITAL_OUTPUTS[0].data == 0);
                // The old timer and module are kept to check that a second connect closes the
                // first and starts new polling.
                Timer polling = window.timer;
                onEdt(() -> { window.connectToModule(new ScanResult("127.0.0.1", "", 0, "")); return null; });
                assertTrue(module.closed.get() && polling != window.timer, "choosing another module keeps the first one");
            } finally {
                window.timer.cancel();
                // Both modules are closed, since window.module is now the second one.
                module.close();
                window.module.close();
                onEdt(() -> { window.dispose(); return null; });
            }
        }
    }

    @Test
    void windowShowsALostConnectionThenResets() throws Exception {
        // Not in try-with-resources, because the test ends the process itself to cut the
        // connection.
        StandIn device = new StandIn("--port", "17494");
        MainWindow window = onEdt(() -> {
            MainWindow w = new MainWindow();
            w.setVisible(true);
            return w;
        });
        onEdt(() -> { window.connectToModule(new ScanResult("127.0.0.1", "", 0, "")); return null; });
        Timer polling = window.timer;
        device.close();
        // the message blocks the reset until it is dismissed
        waitFor(() -> Arrays.stream(window.getOwnedWindows()).anyMatch(w -> w instanceof JDialog && w.isVisible()));
        Thread.sleep(300);
        // The timer must not change while the message is still open.
        assertSame(polling, window.timer);
        onEdt(() -> { Arrays.stream(window.getOwnedWindows()).forEach(w -> w.setVisible(false)); return null; });
        // Once the message is dismissed, a new timer is expected.
        waitFor(() -> window.timer != polling);
        window.timer.cancel();
        onEdt(() -> { window.dispose(); return null; });
    }

    @Test
    void windowConnectsNothingOnAFailedConnectOrACancelledAddress() throws Exception {
        MainWindow window = onEdt(() -> {
            MainWindow w = new MainWindow();
            w.setVisible(true);
            return w;
        });
        // nothing listens on the port field's 17494 now
        SwingUtilities.invokeLater(() -> window.connectToModule(new ScanResult("127.0.0.1", "", 0, "")));
        waitFor(() -> Arrays.stream(window.getOwnedWindows()).anyMatch(w -> w instanceof JDialog && w.isVisible()));
        onEdt(() -> { Arrays.stream(window.getOwnedWindows()).forEach(w -> w.setVisible(false)); return null; });
        Thread.sleep(300);
        // Expects no enabled button and no PSU label showing 0 left behind by the failed attempt.
        assertTrue(onEdt(() -> Arrays.stream(window.getContentPane().getComponents()).noneMatch(c -> c instanceof JButton && c.isEnabled()
                || c instanceof JLabel && ((JLabel) c).getText().startsWith("PSU volts: 0"))), "relays or polling after a failed connect");

        Module failed = window.module;
        // The combo box is private, so it is reached by reflection.
        Field field = MainWindow.class.getDeclaredField("moduleSelectionComboBox");
        field.setAccessible(true);
        JComboBox<?> combo = (JComboBox<?>) field.get(window);
        // Selecting entry 1 and firing the popup-closing event imitates a user's choice; the
        // assertion below calls this a custom address.
        SwingUtilities.invokeLater(() -> { combo.setSelectedIndex(1); combo.firePopupMenuWillBecomeInvisible(); });
        // Searches all windows, not only those the main window owns.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isVisible()));
        // Hiding the prompt is taken as cancelling it.
        onEdt(() -> { Arrays.stream(Window.getWindows()).forEach(w -> { if (w instanceof JDialog) w.setVisible(false); }); return null; });
        waitFor(() -> combo.getSelectedIndex() == 0);
        assertSame(failed, window.module, "a cancelled custom address connects");
        window.timer.cancel();
        onEdt(() -> { window.dispose(); return null; });
    }

    @Test
    void errorsReachTheCallbackNotTheCaller() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        // Nothing is expected to listen on 17612.
        Module never = new Module("127.0.0.1", 17612, "");
        never.subscribeForErrors(errors::add);
        assertThrows(IOException.class, never::connect);
        assertEquals(1, errors.size(), "a failed connect");
        never.digitalOutputActive(1, 0);
        // Still 1: the failed connect left the module closed, so the relay error is not reported
        // again.
        assertEquals(1, errors.size(), "a relay on a module whose connect failed");
        never.close();

        try (StandIn device = new StandIn("--port", "17611", "--password", "secret")) {
            Module wrong = new Module("127.0.0.1", 17611, "guess");
            wrong.subscribeForErrors(errors::add);
            assertThrows(IOException.class, wrong::connect);
            // 2, not 3: the refused password is reported once, though connect also throws.
            assertEquals(2, errors.size(), "a wrong password");

            Module right = new Module("127.0.0.1", 17611, "secret");
            right.subscribeForErrors(errors::add);
            right.connect();
            right.digitalOutputActive(2, 0);
            // Relay 2 is bit 1, so element 0 becomes 0x02.
            waitFor(() -> right.DIGITAL_OUTPUTS[0].data == 0x02);
            assertEquals(2, errors.size(), "the right password");

            Module none = new Module("127.0.0.1", 17611, "");
            none.subscribeForErrors(errors::add);
            none.connect();
            none.digitalOutputInactive(2, 0);
            assertEquals(3, errors.size(), "a relay without the password");
            assertTrue(none.closed.get(), "a refused command stops the refresh");
            right.close();
        }
    }
}
