package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native serial port library, which can't load here. It opens the device as
 * plain file streams and applies no line settings: the baud rate and flags are ignored. The system
 * property serial.port, when set, names the path to open instead of the given device, such as a
 * pseudo-terminal made with socat.
 */
public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = System.getProperty("serial.port");
        if (path != null) {
            device = new File(path);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Cannot read and write " + device);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
