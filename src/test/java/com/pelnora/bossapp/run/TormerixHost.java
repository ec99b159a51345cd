package com.pelnora.bossapp.run;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinter;

import java.util.List;

/** Tormerix terminal: shows the receipts its printer stand-in printed (with the QR codes read off their images), and its beeps. */
public class TormerixHost extends HostPart {
    private int receipts, images, beeps;

    @Override
    public void report(Host host) throws Exception {
        for (; receipts < PosPrinter.journal.size(); receipts++) {
            host.show("< printed (tormerix printer):");
            for (String line : PosPrinter.journal.get(receipts)) {
                host.show("    " + line + (line.startsWith("[image") && images < PosPrinter.images.size()
                        ? qr(PosPrinter.images.get(images++)) : ""));
            }
        }
        List<String> journal = PosAccessoryManager.getDefault().journal;
        for (; beeps < journal.size(); beeps++) {
            host.show("< tormerix " + journal.get(beeps));
        }
    }

    private static String qr(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return " QR " + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
