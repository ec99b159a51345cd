package com.pelnora.bossapp.run;

import com.pos.sdk.accessory.PosAccessoryManager;

import java.util.List;

/** Tormerix terminal: shows its beeps, LEDs and clock settings (its printer prints on the shared journal, see PrinterHost). */
public class TormerixHost extends HostPart {
    private int shown;

    @Override
    public void report(Host host) {
        List<String> journal = PosAccessoryManager.getDefault().journal;
        for (; shown < journal.size(); shown++) {
            host.show("< tormerix " + journal.get(shown));
        }
    }
}
