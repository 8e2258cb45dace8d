/*
 * Keeps one copy running per working folder by taking a non-blocking exclusive lock on a file
 * there and holding it in a static field.
 */
package dornebex;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Holds an OS lock on dornebex.lck in the installation folder until the process ends, so that a
 * second run in the same folder is refused.
 */
public class OneInstance {

    private static FileLock lock = null;

    public static void run() throws Exception {
        File f = new File(System.getProperty("user.dir"), "dornebex.lck");
        // tryLock gives null when another process holds the lock; the file and channel are never
        // closed, so the lock lasts until the JVM exits.
        lock = new RandomAccessFile(f, "rw").getChannel().tryLock();
        if (lock == null) {
            throw new Exception("Un'altra istanza del programma risulta già in esecuzione.");
        }
    }
}
