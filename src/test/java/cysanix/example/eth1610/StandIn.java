package cysanix.example.eth1610;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Runs stubs/ETH1610.java, the device's stand-in, as a process for one test.
 */
class StandIn implements AutoCloseable
{
    final Process process;

    StandIn(String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ETH1610.java"));
        command.addAll(List.of(options));
        // Merging the error stream makes a startup exception's first line the IOException message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
            throw new IOException("stand-in did not start: " + line);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Evaluates on the Swing event thread, as the window's own code runs. */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException, so the test
                // fails with the cause.
                throw new IllegalStateException(ex);
            }
        });
        return result.get();
    }

    /** Waits up to 10 s for the condition, checked on the Swing event thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms; the condition runs on the event thread, so it sees Swing state as the
        // window's code leaves it.
        while (!onEdt(condition)){
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 10 s");
            Thread.sleep(50);
        }
    }
}
