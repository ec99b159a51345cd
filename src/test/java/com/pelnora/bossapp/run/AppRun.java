package com.pelnora.bossapp.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start: {@code mvn -q test -Dtest=AppRun -Dcalls=FILE}. Each line of FILE is a plugin
 * call ({"service":..,"action":..,"args":[..]}) or a host step ({"host":..}); see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        Host host = new Host(System.out);
        try {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    host.line(line);
                }
            }
        } finally {
            host.close();
        }
    }
}
