/*
 * Unit tests of PassIni's static INI functions on real files in a temporary folder. They cover
 * reading and writing keys, deleting keys and sections, keeping the file's own line ending, and
 * creating the file and the section on demand.
 */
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

        // The CRLF already in the file wins over the \n default passed in, so lines written later
        // also end in \r\n.
        assertEquals("\r\n", PassIni.DeterminaTerminatore(file, "\n"));
        PassIni.putIniString(file, "Mxagent", "Jre", "17");
        // Section and key names match regardless of case.
        assertEquals("17", PassIni.getIniString(file, "MXAGENT", "jre", ""));
        assertEquals(3000, PassIni.getIniInt(file, "Mxagent", "Port", 0));

        PassIni.deleteKey(file, "Mxagent", "Port");
        PassIni.deleteSection(file, "Altro");
        // The new key Jre was appended at the end of its section, after Host, and [Altro] went
        // together with its key.
        assertEquals("[Mxagent]\r\nHost=a\r\nJre=17\r\n", Files.readString(f.toPath()));
        assertArrayEquals(new String[] {"Mxagent"}, PassIni.getSections(file));
        // getAll maps section names to maps whose keys come back upper-cased, as HOST shows.
        assertEquals("a", ((java.util.Map) PassIni.getAll(file).get("Mxagent")).get("HOST"));
    }

    @Test
    void scriveCreandoFileESezione() throws Exception {
        String file = new File(dir, "flag.ini").getPath();
        // Neither the file nor the section has to exist, because the first write creates both.
        PassIni.putIniString(file, "stato", "fase", "0");
        PassIni.putIniString(file, "altro", "codice", "105");
        assertEquals("0", PassIni.getIniString(file, "stato", "fase", ""));
        assertEquals(105, PassIni.getIniInt(file, "altro", "codice", 0));
        // A value holding a colon, a space and a non-ASCII letter round-trips unchanged.
        PassIni.putIniString(file, "stato", "descrizione", "Errore: perché");
        assertEquals("Errore: perché", PassIni.getIniString(file, "stato", "descrizione", ""));
    }

    @Test
    void cancellaLaChiaveSoloNellaSuaSezione() throws Exception {
        File f = new File(dir, "chiavi.ini");
        Files.writeString(f.toPath(), "[A]\nPortB=1\nPort=2\n[B]\nHost=3\nPort=4");
        String file = f.getPath();
        // PortB survives, so keys match on whole names. Host exists only in [B], so deleting it
        // from [A] changes nothing.
        PassIni.deleteKey(file, "A", "Port");
        PassIni.deleteKey(file, "A", "Host");
        assertEquals("[A]\nPortB=1\n[B]\nHost=3\nPort=4", Files.readString(f.toPath()));
        // The last line has no newline; deleting it leaves the \n that ended the line before.
        PassIni.deleteKey(file, "B", "Port");
        assertEquals("[A]\nPortB=1\n[B]\nHost=3\n", Files.readString(f.toPath()));
    }

    @Test
    void variantiDiCancellazione() throws Exception {
        File f = new File(dir, "varianti.ini");
        Files.writeString(f.toPath(), "[A]\nk=1\nx=2\n\n[B]\ny=3\n[C]\nz=4\n");
        String file = f.getPath();
        PassIni.deleteKey2(file, "A", "k");
        assertEquals("[A]\nx=2\n\n[B]\ny=3\n[C]\nz=4\n", Files.readString(f.toPath()));
        PassIni.deleteKey3(file, "B", "y");
        assertEquals("[A]\nx=2\n\n[B]\n[C]\nz=4\n", Files.readString(f.toPath()));
        // deleteSection3 removes only the now empty [B] header, and the blank line before it
        // stays.
        PassIni.deleteSection3(file, "B");
        assertEquals("[A]\nx=2\n\n[C]\nz=4\n", Files.readString(f.toPath()));
        // deleteSection4 removes the section together with the blank line that followed its keys.
        PassIni.deleteSection4(file, "A");
        assertEquals("[C]\nz=4\n", Files.readString(f.toPath()));
    }
}
