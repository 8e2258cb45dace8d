/*
 * Stand-in for the installer program mxagentinstaller.jar, which can't be had here. It writes the
 * mxagentinstaller.* properties it was started with into mxagentinstaller.properties in its
 * folder, then answers the loader's handshake on the shared memory with id 200 (the POSIX region
 * /dev/shm/mxalnat_200 of stubs/mxalnat.c): "SONO QUI", waits for "POSSO MORIRE", then
 * "KILL_YOURSELF". It installs nothing. stubs/repo.sh builds it into mxagentinstaller.zip.
 */
import java.io.File;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.TreeSet;

public class MxAgentInstaller {

    public static void main(String[] args) throws Exception {
        StringBuilder proprieta = new StringBuilder();
        for (String k : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (k.startsWith("mxagentinstaller.")) {
                proprieta.append(k).append('=').append(System.getProperty(k)).append('\n');
            }
        }
        File jar = new File(MxAgentInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.writeString(new File(jar.getParentFile(), "mxagentinstaller.properties").toPath(), proprieta);

        try (FileChannel ch = FileChannel.open(Paths.get("/dev/shm/mxalnat_200"),
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            MappedByteBuffer mem = ch.map(FileChannel.MapMode.READ_WRITE, 0, ch.size());
            scrivi(mem, "SONO QUI");
            long fine = System.currentTimeMillis() + 60000;
            while (!leggi(mem).equals("POSSO MORIRE")) {
                if (System.currentTimeMillis() > fine) {
                    System.exit(1);
                }
                Thread.sleep(50);
            }
            scrivi(mem, "KILL_YOURSELF");
        }
    }

    static void scrivi(MappedByteBuffer mem, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < mem.capacity(); i++) {
            mem.put(i, i < b.length ? b[i] : 0);
        }
    }

    static String leggi(MappedByteBuffer mem) {
        int n = 0;
        while (n < mem.capacity() && mem.get(n) != 0) {
            n++;
        }
        byte[] b = new byte[n];
        mem.get(0, b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
