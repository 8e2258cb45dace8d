/*
 * Unit tests of service's download, page fetch, unzip, permission and version-compare helpers, run
 * against the JDK's HTTP server and files in a temporary folder. Some inputs and results pass
 * through partenza's static fields: szTimeout is set before the network calls, and GetFromInternet
 * leaves the page body in szHTTPResponse.
 */
package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class serviceTest {

    @TempDir
    File dir;

    @Test
    void scaricaConChmodELeggePagina() throws Exception {
        partenza.szTimeout = "5000";
        // Port 0 picks a free port. The handler answers every path with 200 and the same body,
        // except /manca, which gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", s -> {
            byte[] corpo = "pagina di prova".getBytes();
            s.sendResponseHeaders(s.getRequestURI().getPath().equals("/manca") ? 404 : 200, corpo.length);
            s.getResponseBody().write(corpo);
            s.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File f = new File(dir, "scaricato");
            // The last argument is an octal permission string, so 750 gives rwxr-x---.
            new service().DownloadOneFile(new URL(base + "/file"), f, null, Proxy.NO_PROXY, "750");
            assertEquals("pagina di prova", Files.readString(f.toPath()));
            assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));

            assertEquals(200, new service().GetFromInternet(new URL(base + "/pagina"), Proxy.NO_PROXY));
            assertEquals("pagina di prova", partenza.szHTTPResponse);
            // A 404 comes out as an IOException rather than as a returned status.
            assertThrows(IOException.class, () -> new service().GetFromInternet(new URL(base + "/manca"), Proxy.NO_PROXY));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Writes a zip holding a single entry of the given name and replaces any earlier file.
     */
    void zip(File zip, String voce) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry(voce));
            z.write("contenuto".getBytes());
        }
    }

    @Test
    void unzipCreaCartelleERifiutaVociEsterne() throws Exception {
        File dst = new File(dir, "dst");
        dst.mkdir();
        File zip = new File(dir, "a.zip");
        zip(zip, "cartella/sotto/file.txt");
        // The entry's missing parent folders are created during extraction.
        service.Unzip(zip.getPath(), dst.getPath(), null);
        assertEquals("contenuto", Files.readString(new File(dst, "cartella/sotto/file.txt").toPath()));

        // An entry whose .. would land outside dst is refused with an IOException, and nothing is
        // written outside.
        zip(zip, "../fuori.txt");
        assertThrows(IOException.class, () -> service.Unzip(zip.getPath(), dst.getPath(), null));
        assertFalse(new File(dir, "fuori.txt").exists());
    }

    @Test
    void chmodFileImpostaIPermessi() throws Exception {
        File f = new File(dir, "f");
        f.createNewFile();
        assertTrue(service.chmodFile(f, Chmod.MODE755));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        assertTrue(service.chmodFile(f, Chmod.MODE644));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
    }

    @Test
    void confrontaVersioniParteDopoParte() {
        service s = new service();
        assertEquals(1, s.ConfrontaVersioni("2.1.0.0", "2.0.9.9"));
        assertEquals(-1, s.ConfrontaVersioni("2.0.0.1", "2.0.0.2"));
        assertEquals(0, s.ConfrontaVersioni("1.2.3.4", "1.2.3.4"));
        assertEquals(1, s.ConfrontaVersioni("1.10.0.0", "1.9.0.0"));
    }
}
