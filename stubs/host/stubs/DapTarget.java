/*
 * Stand-in for a BBC micro:bit's interface chip and its target: a USB device 0x0D28:0x0204 whose
 * CMSIS-DAP v2 vendor interface 5 (bulk endpoints 0x05 OUT, 0x85 IN) answers DAP commands, behind it
 * an SW-DP and a MEM-AP onto an nRF51 (v1: flash 1024 x 256) or nRF52 (v2: 4096 x 128): flash written
 * only through the NVMC, FICR, RAM and the core's debug registers (halt, resume, core registers,
 * vector catch, reset). A resumed core runs the code in RAM on a small Thumb (ARMv6-M) interpreter,
 * a slice of instructions per DAP command, until it halts on BKPT.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class DapTarget implements UsbHost.Gadget {

    /** Instructions the core runs while one DAP command goes over USB (about 1 ms). */
    private static final int STEPS_PER_COMMAND = 20000;
    private static final int RAM = 0x20000000;

    private static final class Fault extends RuntimeException {
        Fault(String what, int address) {
            super(what + " 0x" + Integer.toHexString(address));
        }
    }

    public final boolean v2;
    private final int pageSize;
    private final int[] flash;
    private final int[] ram;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final int[] r = new int[16];
    private boolean n, z, c, v;
    private boolean connected, swd, halted, running, debugEn, resetSt;
    private int ctrl, select, csw, tar, rdbuff, ack;
    private int dcrdr, demcr, dfsr, nvmcConfig, busy;
    private String lockup;
    private UsbDevice device;

    private DapTarget(boolean v2) {
        this.v2 = v2;
        pageSize = v2 ? 4096 : 1024;
        flash = new int[pageSize * (v2 ? 128 : 256) / 4];
        ram = new int[(v2 ? 128 : 16) * 1024 / 4];
        Arrays.fill(flash, -1);
    }

    /** Plugs in a micro:bit v1 or v2, its USB permission granted. */
    public static DapTarget attach(boolean v2) {
        DapTarget t = new DapTarget(v2);
        t.device = UsbHost.attach(0x0D28, 0x0204, "BBC micro:bit CMSIS-DAP", true, t, UsbHost.usbInterface(5, 0xFF, 0, 0,
            UsbHost.bulkEndpoint(0x05, 64), UsbHost.bulkEndpoint(0x85, 64)));
        return t;
    }

    /** Unplugs it from the phone. */
    public void unplug() {
        UsbHost.GADGETS.remove(device.getDeviceName());
        Shadows.shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
            .removeUsbDevice(device);
    }

    /** The target's whole flash. */
    public synchronized byte[] flash() {
        byte[] out = new byte[flash.length * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (flash[i >> 2] >>> (i & 3) * 8);
        return out;
    }

    @Override
    public synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getAddress() == 0x85) {
            byte[] reply = replies.poll();
            if (reply == null) return -1;
            int k = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, k);
            return k;
        }
        replies.add(command(Arrays.copyOfRange(buffer, offset, offset + length)));
        run();
        return length;
    }

    private byte[] command(byte[] p) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(p[0]);
        switch (p[0]) {
            case 0x00: // DAP_Info: packet size, packet count
                int id = p[1] & 0xff;
                o.write(id == 0xFF ? 2 : id == 0xFE ? 1 : 0);
                if (id == 0xFF) o.write(64);
                if (id >= 0xFE) o.write(id == 0xFF ? 0 : 1);
                break;
            case 0x02: // DAP_Connect: SWD only (0 = default port)
                connected = p[1] == 0 || p[1] == 1;
                swd = false;
                o.write(connected ? 1 : 0);
                break;
            case 0x03: // DAP_Disconnect
                connected = swd = false;
                o.write(0);
                break;
            case 0x05: // DAP_Transfer
                transfer(p, o);
                break;
            case 0x06: // DAP_TransferBlock
                block(p, o);
                break;
            case 0x08: // DAP_WriteABORT
                abort(word(p, 2));
                o.write(0);
                break;
            case 0x12: // DAP_SWJ_Sequence: the JTAG-to-SWD switch selects SWD
                if ((p[1] & 0xff) == 16 && (p[2] & 0xff) == 0x9E && (p[3] & 0xff) == 0xE7) swd = connected;
                o.write(0);
                break;
            case 0x04: // DAP_TransferConfigure
            case 0x11: // DAP_SWJ_Clock
                o.write(0);
                break;
            default:
                return new byte[] {(byte) 0xFF};
        }
        return o.toByteArray();
    }

    private void transfer(byte[] p, ByteArrayOutputStream o) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count = p[2] & 0xff, i = 3, done = 0;
        ack = 1;
        for (; done < count; done++) {
            int req = p[i++] & 0xff;
            int value = (req & 2) != 0 ? 0 : word(p, i);
            if ((req & 2) == 0) i += 4;
            int got = access(req, value);
            if (ack != 1) break;
            if ((req & 2) != 0) put(data, got);
        }
        o.write(done);
        o.write(ack);
        o.write(data.toByteArray(), 0, data.size());
    }

    private void block(byte[] p, ByteArrayOutputStream o) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count = (p[2] & 0xff) | (p[3] & 0xff) << 8, req = p[4] & 0xff, done = 0;
        ack = 1;
        for (; done < count; done++) {
            int got = access(req, (req & 2) != 0 ? 0 : word(p, 5 + done * 4));
            if (ack != 1) break;
            if ((req & 2) != 0) put(data, got);
        }
        o.write(done);
        o.write(done >> 8);
        o.write(ack);
        o.write(data.toByteArray(), 0, data.size());
    }

    /** One DP or AP register access; sets ack (1 OK, 4 FAULT, 7 no answer). */
    private int access(int req, int value) {
        if (!swd) {
            ack = 7;
            return 0;
        }
        int a = req & 0x0C;
        boolean read = (req & 2) != 0;
        if ((req & 1) == 0) {
            if (read) {
                return a == 0 ? (v2 ? 0x2BA01477 : 0x0BB11477) : a == 4 ? ctrl | (ctrl & 0x50000000) << 1
                    : a == 0x0C ? rdbuff : 0;
            }
            if (a == 0) abort(value);
            else if (a == 4) ctrl = value & 0x50000000 | ctrl & 0x20;
            else if (a == 8) select = value;
            return 0;
        }
        if ((ctrl & 0x20) != 0 || (ctrl & 0x50000000) != 0x50000000 || select >>> 24 != 0) {
            ack = 4;
            return 0;
        }
        switch (select & 0xF0 | a) {
            case 0x00:
                if (!read) csw = value;
                return csw;
            case 0x04:
                if (!read) tar = value;
                return tar;
            case 0x0C:
                try {
                    rdbuff = read ? load(tar) : 0;
                    if (!read) store(tar, value);
                } catch (Fault f) {
                    ctrl |= 0x20;
                    ack = 4;
                    return 0;
                }
                if ((csw & 0x30) == 0x10) tar = tar & ~0x3FF | (tar + 4) & 0x3FF;
                return rdbuff;
            case 0xFC:
                return 0x24770011;
            default:
                return 0;
        }
    }

    private void abort(int bits) {
        if ((bits & 4) != 0) ctrl &= ~0x20;
    }

    private int load(int a) {
        if ((a & 3) != 0) throw new Fault("unaligned read", a);
        if (Integer.compareUnsigned(a, flash.length * 4) < 0) return flash[a >> 2];
        if (Integer.compareUnsigned(a - RAM, ram.length * 4) < 0) return ram[(a - RAM) >> 2];
        switch (a) {
            case 0x10000010: return pageSize;                        // FICR CODEPAGESIZE
            case 0x10000014: return flash.length * 4 / pageSize;     // FICR CODESIZE
            case 0x10000064: return v2 ? 0x5A0F1C2D : 0x1E2D3C4B;     // FICR DEVICEID[1]
            case 0x4001E400: return busy > 0 ? 0 : 1;                // NVMC READY
            case 0x4001E504: return nvmcConfig;                      // NVMC CONFIG
            case 0xE000ED0C: return 0xFA050000;                      // AIRCR
            case 0xE000ED30: return dfsr;
            case 0xE000EDF0:                                         // DHCSR; S_RESET_ST clears on read
                int d = (halted ? 0x20002 : 0) | 0x10000 | (debugEn ? 1 : 0) | (resetSt ? 0x2000000 : 0)
                    | (lockup != null ? 0x80000 : 0);
                resetSt = false;
                return d;
            case 0xE000EDF8: return dcrdr;
            case 0xE000EDFC: return demcr;
            default: throw new Fault("no memory at", a);
        }
    }

    private void store(int a, int value) {
        if ((a & 3) != 0) throw new Fault("unaligned write", a);
        if (Integer.compareUnsigned(a, flash.length * 4) < 0) {
            if (nvmcConfig != 1 || busy > 0) throw new Fault("flash write without NVMC WEN or READY at", a);
            flash[a >> 2] &= value;
            busy = 3;
        } else if (Integer.compareUnsigned(a - RAM, ram.length * 4) < 0) {
            ram[(a - RAM) >> 2] = value;
        } else if (a == 0x4001E504 || a == 0x4001E508) {             // NVMC CONFIG, ERASEPAGE
            if (busy > 0) throw new Fault("NVMC write while not READY at", a);
            if (a == 0x4001E504) {
                nvmcConfig = value & 3;
                return;
            }
            if (nvmcConfig != 2 || Integer.compareUnsigned(value, flash.length * 4) >= 0 || value % pageSize != 0) {
                throw new Fault("NVMC ERASEPAGE without EEN or of no page", value);
            }
            Arrays.fill(flash, value >> 2, (value + pageSize) >> 2, -1);
            busy = 1000;
        } else if (a == 0xE000ED0C) {                                // AIRCR SYSRESETREQ
            if (value >>> 16 == 0x05FA && (value & 4) != 0) reset();
        } else if (a == 0xE000ED30) {
            dfsr &= ~value;
        } else if (a == 0xE000EDF0) {                                // DHCSR
            if (value >>> 16 != 0xA05F) return;
            debugEn = (value & 1) != 0;
            if (debugEn && (value & 2) != 0) {
                if (!halted) dfsr |= 1;
                halted = true;
            } else if (halted) {
                halted = false;
                running = true;
            }
        } else if (a == 0xE000EDF4) {                                // DCRSR: r0-r12, SP, LR, PC, xPSR
            int reg = value & 0x1F;
            if ((value & 0x10000) == 0) dcrdr = reg < 16 ? r[reg] : (n ? 1 << 31 : 0) | (z ? 1 << 30 : 0)
                | (c ? 1 << 29 : 0) | (v ? 1 << 28 : 0) | 1 << 24;
            else if (reg < 16) r[reg] = reg == 15 ? dcrdr & ~1 : dcrdr;
        } else if (a == 0xE000EDF8) {
            dcrdr = value;
        } else if (a == 0xE000EDFC) {
            demcr = value;
        } else {
            throw new Fault("no memory to write at", a);
        }
    }

    private void reset() {
        resetSt = true;
        Arrays.fill(r, 0);
        r[13] = flash[0];
        r[14] = -1;
        r[15] = flash[1] & ~1;
        nvmcConfig = busy = 0;
        lockup = null;
        running = false;
        halted = debugEn && (demcr & 1) != 0;
        if (halted) dfsr |= 8;
    }

    /** Runs the resumed core for one slice; a fault locks it up (it never halts). */
    private void run() {
        if (!running || halted) {
            busy = 0;
            return;
        }
        try {
            for (int i = 0; i < STEPS_PER_COMMAND && !halted; i++) step();
        } catch (Fault f) {
            running = false;
            lockup = f.getMessage() + " (pc 0x" + Integer.toHexString(r[15]) + ")";
            System.err.println("DapTarget: lockup: " + lockup);
        }
    }

    private void step() {
        if (busy > 0) busy--;
        int pc = r[15], w = load(pc & ~3), op = (pc & 2) != 0 ? w >>> 16 : w & 0xFFFF;
        int d = op & 7, m = op >> 3 & 7, k = op >> 8 & 7, imm = op & 0xFF;
        r[15] = pc + 2;
        switch (op >>> 11) {
            case 0x00: { // LSLS Rd, Rm, #imm5
                int s = op >> 6 & 31, x = r[m];
                if (s != 0) {
                    c = x << s - 1 < 0;
                    x <<= s;
                }
                r[d] = nz(x);
                break;
            }
            case 0x03: { // ADDS / SUBS Rd, Rn, Rm | #imm3
                int b = (op & 0x400) != 0 ? op >> 6 & 7 : r[op >> 6 & 7];
                r[d] = (op & 0x200) != 0 ? sub(r[m], b) : add(r[m], b);
                break;
            }
            case 0x04: r[k] = nz(imm); break;                  // MOVS Rd, #imm8
            case 0x05: sub(r[k], imm); break;                  // CMP Rn, #imm8
            case 0x06: r[k] = add(r[k], imm); break;           // ADDS Rd, #imm8
            case 0x07: r[k] = sub(r[k], imm); break;           // SUBS Rd, #imm8
            case 0x08:
                if ((op & 0x400) == 0) alu(op >> 6 & 15, d, m);
                else special(op, pc);
                break;
            case 0x09: r[k] = load((pc + 4 & ~3) + imm * 4); break;            // LDR Rt, [PC, #imm8]
            case 0x0C: store(r[m] + (op >> 6 & 31) * 4, r[d]); break;           // STR Rt, [Rn, #imm5]
            case 0x0D: r[d] = load(r[m] + (op >> 6 & 31) * 4); break;           // LDR Rt, [Rn, #imm5]
            case 0x17:                                                          // BKPT
                if (op >> 8 != 0xBE) throw new Fault("undefined instruction", op);
                r[15] = pc;
                halted = true;
                running = false;
                dfsr |= 2;
                break;
            case 0x18:
            case 0x19: { // STM / LDM Rn!, {list}
                boolean ld = (op & 0x800) != 0;
                int a = r[k];
                for (int i = 0; i < 8; i++) {
                    if ((imm >> i & 1) == 0) continue;
                    if (ld) r[i] = load(a);
                    else store(a, r[i]);
                    a += 4;
                }
                if (!ld || (imm >> k & 1) == 0) r[k] = a;
                break;
            }
            case 0x1A:
            case 0x1B: // B<cond> label
                if ((op >> 8 & 15) >= 14) throw new Fault("undefined instruction", op);
                if (cond(op >> 8 & 15)) r[15] = pc + 4 + (byte) imm * 2;
                break;
            case 0x1C: r[15] = pc + 4 + (op << 21 >> 20); break;               // B label
            default: throw new Fault("undefined instruction", op);
        }
    }

    private void alu(int opc, int d, int m) {
        if (opc == 1) {                    // EORS
            r[d] = nz(r[d] ^ r[m]);
        } else if (opc == 7) {             // RORS Rdn, Rm
            int s = r[m] & 0xFF, x = r[d];
            if (s != 0) {
                x = Integer.rotateRight(x, s);
                c = x < 0;
            }
            r[d] = nz(x);
        } else if (opc == 13) {            // MULS
            r[d] = nz(r[d] * r[m]);
        } else {
            throw new Fault("undefined data-processing op", opc);
        }
    }

    private void special(int op, int pc) {
        int dn = (op >> 4 & 8) | op & 7, mv = op >> 3 & 15, x = mv == 15 ? pc + 4 : r[mv];
        switch (op >> 8 & 3) {
            case 1: sub(dn == 15 ? pc + 4 : r[dn], x); break;   // CMP Rn, Rm
            case 2:                                             // MOV Rd, Rm
                if (dn == 15) throw new Fault("MOV to PC at", pc);
                r[dn] = x;
                break;
            case 3:                                             // BX Rm
                if ((op & 0x80) != 0 || (x & 1) == 0) throw new Fault("BLX or BX to ARM state at", pc);
                r[15] = x & ~1;
                break;
            default: throw new Fault("undefined instruction", op);
        }
    }

    private boolean cond(int cc) {
        boolean t;
        switch (cc >> 1) {
            case 0: t = z; break;
            case 1: t = c; break;
            case 2: t = n; break;
            case 3: t = v; break;
            case 4: t = c && !z; break;
            case 5: t = n == v; break;
            default: t = !z && n == v;
        }
        return (cc & 1) != 0 ? !t : t;
    }

    private int add(int a, int b) {
        int x = a + b;
        c = Integer.compareUnsigned(x, a) < 0;
        v = ((a ^ x) & (b ^ x)) < 0;
        return nz(x);
    }

    private int sub(int a, int b) {
        int x = a - b;
        c = Integer.compareUnsigned(a, b) >= 0;
        v = ((a ^ b) & (a ^ x)) < 0;
        return nz(x);
    }

    private int nz(int x) {
        n = x < 0;
        z = x == 0;
        return x;
    }

    private static int word(byte[] p, int i) {
        return (p[i] & 0xff) | (p[i + 1] & 0xff) << 8 | (p[i + 2] & 0xff) << 16 | (p[i + 3] & 0xff) << 24;
    }

    private static void put(ByteArrayOutputStream o, int x) {
        for (int i = 0; i < 32; i += 8) o.write(x >>> i);
    }
}
