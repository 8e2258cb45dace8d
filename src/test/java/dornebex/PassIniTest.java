package dornebex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassIniTest {

    @TempDir
    File dir;

    @Test
    void scriveLeggeECancellaSuFileConCrLf() throws Exception {
        File f = new File(dir, "confinst.ini");
        Files.writeString(f.toPath(), "[Mxagent]\r\nPort=3000\r\nHost=a\r\n[Altro]\r\nX=1\r\n");
        String file = f.getPath();

        assertEquals("\r\n", PassIni.DeterminaTerminatore(file, "\n"));
        PassIni.putIniString(file, "Mxagent", "Jre", "17");
        assertEquals("17", PassIni.getIniString(file, "MXAGENT", "jre", ""));
        assertEquals(3000, PassIni.getIniInt(file, "Mxagent", "Port", 0));

        PassIni.deleteKey(file, "Mxagent", "Port");
        PassIni.deleteSection(file, "Altro");
        assertEquals("[Mxagent]\r\nHost=a\r\nJre=17\r\n", Files.readString(f.toPath()));
        assertArrayEquals(new String[] {"Mxagent"}, PassIni.getSections(file));
        assertEquals("a", ((java.util.Map) PassIni.getAll(file).get("Mxagent")).get("HOST"));
    }

    @Test
    void scriveCreandoFileESezione() throws Exception {
        String file = new File(dir, "flag.ini").getPath();
        PassIni.putIniString(file, "stato", "fase", "0");
        PassIni.putIniString(file, "altro", "codice", "105");
        assertEquals("0", PassIni.getIniString(file, "stato", "fase", ""));
        assertEquals(105, PassIni.getIniInt(file, "altro", "codice", 0));
    }
}
