// Stand-in for the terminal vendor's accessory service (not served by any registry): versions and serial
// numbers of the device, the beeper and LEDs (recorded in the journal) and the secure processor's clock.
package com.pos.sdk.accessory;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class PosAccessoryManager {
    private static final PosAccessoryManager instance = new PosAccessoryManager();
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    /** What the beeper and LEDs were told, in order. */
    public final List<String> journal = new ArrayList<>();
    /** The clock as last set (an unset clock starts at 2000-01-01) and when, in device uptime. */
    private LocalDateTime clockSet = LocalDateTime.of(2000, 1, 1, 0, 0);
    private long setAt = System.nanoTime();

    public static PosAccessoryManager getDefault() {
        return instance;
    }

    /** 2 MP, 3 AP, 4 hardware, 5 SDK, 6 PSN, 7 serial number, 8 second serial (KSN), 9 kernel. */
    public String getVersion(int type) {
        switch (type) {
            case 2: return "MP-1.2.0";
            case 3: return "AP-2.1.0";
            case 4: return "HW-V3";
            case 5: return "SDK-2.0.19";
            case 6: return "PSN-00001";
            case 7: return "TMX0000000000001";
            case 8: return "FFFF9876543210E00001";
            case 9: return "KN-4.19";
            default: return null;
        }
    }

    public String getSpVersion() {
        return "3.6.2";
    }

    public synchronized void setBeep(boolean on, int time, int frequency) {
        journal.add("beep " + (on ? "on" : "off") + " " + time + "ms " + frequency + "Hz");
    }

    public synchronized void setLed(int which, boolean on) {
        journal.add("led " + which + (on ? " on" : " off"));
    }

    public synchronized void setLedFlash(int which, int onMs, int offMs) {
        journal.add("led " + which + " flash " + onMs + "/" + offMs + "ms");
    }

    /** BCD YYMMDDhhmmss. */
    public synchronized byte[] getDateTime() {
        LocalDateTime now = clockSet.plus(Duration.ofNanos(System.nanoTime() - setAt));
        String s = now.format(CLOCK);
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public synchronized void setDateTime(byte[] bcd) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02X", bcd[i]));
        }
        clockSet = LocalDateTime.parse(sb, CLOCK);
        setAt = System.nanoTime();
        journal.add("clock set " + sb);
    }
}
