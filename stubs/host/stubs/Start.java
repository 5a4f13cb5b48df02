/*
 * The start (a stand-in for the phone and the page, not a test): runs MainActivity under
 * Robolectric, the Android host here, and plays the page's part from a script file, one command a
 * line, printing what comes back. Commands:
 *   call Plugin.method {json}   posts the call through Capacitor's bridge as the page does
 *   wait MS                     lets the app run
 *   picker ok DIR | picker cancel   answers the folder picker the app opened
 *   hexreceiver FILE NAME       calls the open editor's HexReceiver with FILE's text and NAME
 *   back                        presses back on the top activity
 *   attach volume NAME DIR      a removable storage volume described NAME at DIR
 *   attach ble NAME ADDRESS [bonded|unbonded|refuse|silent] [HASH]   a micro:bit on Bluetooth LE
 *                               (MicrobitBle) with that firmware hash (16 hex digits)
 *   show ble ADDRESS [HEXFILE]  prints that micro:bit's program memory, compared with HEXFILE
 *   advance MS                  moves Android's clock on by MS, so timeouts fall due
 * Blank lines and lines starting with # are skipped.
 */
package stubs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class Start {

    private static final long CALL_TIMEOUT_MS = 60000;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start SCRIPT");
            System.exit(2);
        }
        System.setProperty("start.script", new File(args[0]).getAbsolutePath());
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the script inside its Android sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private AppHost host;

        @Test
        public void run() throws Exception {
            host = AppHost.start();
            print();
            for (String line : Files.readAllLines(new File(System.getProperty("start.script")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                print();
            }
        }

        private void command(String line) throws Exception {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "call": {
                    String[] pm = w[1].split("\\.", 2);
                    String rest = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                    String id = host.post(pm[0], pm[1], rest.isEmpty() ? "{}" : rest);
                    long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
                    JSONObject answer = null;
                    while (answer == null && System.currentTimeMillis() < end) {
                        host.run(20);
                        print();
                        answer = host.answer(id);
                    }
                    if (answer == null) System.out.println("(no answer within " + CALL_TIMEOUT_MS + " ms)");
                    break;
                }
                case "wait":
                    host.run(Long.parseLong(w[1]));
                    break;
                case "picker":
                    host.answerPicker(w[1].equals("ok") ? new File(w[2]) : null);
                    break;
                case "hexreceiver":
                    host.hexReceiver(new String(Files.readAllBytes(new File(w[1]).toPath()), StandardCharsets.UTF_8),
                        w.length > 2 ? w[2] : null);
                    break;
                case "back":
                    host.back();
                    break;
                case "attach":
                    attach(w[1], Arrays.copyOfRange(w, 2, w.length));
                    break;
                case "show":
                    if (!w[1].equals("ble")) throw new IllegalArgumentException("unknown device: " + w[1]);
                    MicrobitBle.show(w[2], w.length > 3 ? w[3] : null);
                    break;
                case "advance":
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                        .idleFor(java.time.Duration.ofMillis(Long.parseLong(w[1])));
                    host.idle();
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + w[0]);
            }
        }

        private void attach(String kind, String[] args) {
            switch (kind) {
                case "volume":
                    host.attachVolume(args[0], new File(args[1]));
                    break;
                case "ble": {
                    // The name is every word before the address.
                    int a = 0;
                    while (!args[a].matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) a++;
                    MicrobitBle.attach(host, String.join(" ", Arrays.copyOf(args, a)), args[a],
                        args.length > a + 1 ? args[a + 1] : "bonded", args.length > a + 2 ? args[a + 2] : null);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown device: " + kind);
            }
        }

        private void print() {
            for (String l : host.takeLines()) System.out.println(l);
        }
    }
}
