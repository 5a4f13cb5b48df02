/*
 * The start (a stand-in for the phone and the page, not a test): runs MainActivity under
 * Robolectric, the Android host here, and plays the page's part from a script file, one command a
 * line, printing what comes back. Commands:
 *   call Plugin.method {json}   posts the call through Capacitor's bridge as the page does;
 *                               base64(FILE) in the json stands for FILE's bytes in base64
 *   wait MS                     lets the app run
 *   picker ok DIR | picker cancel   answers the folder picker the app opened
 *   permissions grant|deny      answers the permission dialog the app opened
 *   hexreceiver FILE NAME       calls the open editor's HexReceiver with FILE's text and NAME
 *   back                        presses back on the top activity
 *   attach volume NAME DIR      a removable storage volume described NAME at DIR
 *   attach arduino [deny] [mute]   an Arduino Uno (permission refused / bootloader that never answers)
 *   show arduino                prints the Uno's flash, up to its last programmed 16 bytes
 *   attach dap v1|v2            a micro:bit v1 or v2 on USB (CMSIS-DAP, stand-in DapTarget), unplugging the last
 *   show dap FILE               saves the micro:bit's flash into FILE
 *   attach msc IMAGE [deny]     a micro:bit USB drive over the FAT disk image IMAGE (deny: refuse USB permission)
 *   attach ble NAME ADDRESS [bonded|unbonded|refuse|silent] [HASH]   a micro:bit on Bluetooth LE
 *                               (MicrobitBle) with that firmware hash (16 hex digits)
 *   show ble ADDRESS [HEXFILE]  prints that micro:bit's program memory, compared with HEXFILE
 *   advance MS                  moves Android's clock on by MS, so timeouts fall due
 * Blank lines and lines starting with # are skipped.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        private ArduinoUno arduino;
        private DapTarget dap;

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
                    Matcher b64 = Pattern.compile("base64\\(([^)]+)\\)").matcher(rest);
                    StringBuffer json = new StringBuffer();
                    while (b64.find()) b64.appendReplacement(json, Base64.getEncoder().encodeToString(
                        Files.readAllBytes(new File(b64.group(1)).toPath())));
                    rest = b64.appendTail(json).toString();
                    String id = host.post(pm[0], pm[1], rest.isEmpty() ? "{}" : rest);
                    long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
                    int dialogs = host.pending.size();
                    JSONObject answer = null;
                    // A call that opens a dialog is answered after the user's next line.
                    while (answer == null && host.pending.size() == dialogs && System.currentTimeMillis() < end) {
                        host.run(20);
                        print();
                        answer = host.answer(id);
                    }
                    if (answer == null && host.pending.size() == dialogs) {
                        System.out.println("(no answer within " + CALL_TIMEOUT_MS + " ms)");
                    }
                    break;
                }
                case "wait":
                    host.run(Long.parseLong(w[1]));
                    break;
                case "picker":
                    host.answerPicker(w[1].equals("ok") ? new File(w[2]) : null);
                    break;
                case "permissions":
                    host.answerPermissions(w[1].equals("grant"));
                    break;
                case "hexreceiver":
                    host.hexReceiver(new String(Files.readAllBytes(new File(w[1]).toPath()), StandardCharsets.UTF_8),
                        w.length > 2 ? w[2] : null);
                    break;
                case "show":
                    if (w[1].equals("arduino")) {
                        showArduino();
                    } else if (w[1].equals("dap")) {
                        Files.write(new File(w[2]).toPath(), dap.flash());
                        System.out.println("dap flash " + dap.flash().length + " bytes saved to " + w[2]);
                    } else if (w[1].equals("ble")) {
                        MicrobitBle.show(w[2], w.length > 3 ? w[3] : null);
                    } else {
                        throw new IllegalArgumentException("unknown device: " + w[1]);
                    }
                    break;
                case "back":
                    host.back();
                    break;
                case "attach":
                    attach(w[1], Arrays.copyOfRange(w, 2, w.length));
                    break;
                case "advance":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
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
                case "arduino":
                    arduino = ArduinoUno.attach(!Arrays.asList(args).contains("deny"),
                        !Arrays.asList(args).contains("mute"));
                    break;
                case "dap":
                    if (dap != null) dap.unplug();
                    dap = DapTarget.attach(args[0].equals("v2"));
                    break;
                case "msc":
                    MicrobitDrive.attach(new File(args[0]), !(args.length > 1 && args[1].equals("deny")));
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

        private void showArduino() {
            int end = arduino.flash.length;
            while (end > 0 && arduino.flash[end - 1] == (byte) 0xFF) end--;
            for (int a = 0; a < end; a += 16) {
                StringBuilder sb = new StringBuilder(String.format("flash %04x:", a));
                for (int i = a; i < a + 16; i++) sb.append(String.format(" %02x", arduino.flash[i]));
                System.out.println(sb);
            }
        }

        private void print() {
            for (String l : host.takeLines()) System.out.println(l);
        }
    }
}
