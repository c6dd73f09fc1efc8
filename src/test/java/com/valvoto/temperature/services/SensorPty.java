package com.valvoto.temperature.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A socat pseudo-terminal pair standing in for the sensor's serial line: serial.port points the
 * app at one end, and the test plays the sensor on the other.
 */
class SensorPty {
    final File sensorEnd;
    private final Process socat;

    SensorPty() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File appEnd = new File(dir, "app");
        sensorEnd = new File(dir, "sensor");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + sensorEnd).start();
        for (int i = 0; i < 100 && !(appEnd.exists() && sensorEnd.exists()); i++) {
            Thread.sleep(50);
        }
        System.setProperty("serial.port", appEnd.getPath());
    }

    void send(int... bytes) throws IOException {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        try (FileOutputStream out = new FileOutputStream(sensorEnd, true)) {
            out.write(frame);
        }
    }

    void close() {
        socat.destroy();
        System.clearProperty("serial.port");
    }
}
