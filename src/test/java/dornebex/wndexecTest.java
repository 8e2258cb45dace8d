/*
 * Runs shell commands through wndexec, whose second argument holds the program's arguments
 * separated by ##. Tests check exit codes, environment, standard input, runs that aren't waited
 * for, and output redirection.
 */
package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class wndexecTest {

    @TempDir
    File dir;

    @Test
    void eseguiRestituisceEsitoConAmbienteEInput() throws Exception {
        assertEquals(3, new wndexec("/bin/sh", "-c##exit 3##", 3).CommandExec());
        // A trailing ## can be left out.
        assertEquals(4, new wndexec("/bin/sh", "-c##exit 4", 3).CommandExec());
        assertEquals(0, new wndexec("/bin/sh", "-c##test \"$PROVA\" = 42##", 3).CommandExecEnv("PROVA=42"));
        assertEquals(0, new wndexec("/bin/sh", "-c##test \"$(cat)\" = segreta##", 3).CommandExecWithInput("segreta"));

        // not waited for, and it runs to its end though it writes more than a pipe holds
        File f = new File(dir, "fatto");
        assertEquals(0, new wndexec("/bin/sh", "-c##sleep 1; head -c 100000 /dev/zero | tr '\\0' x; touch " + f + "##", 3).CommandExecNoWait());
        assertFalse(f.exists());
        // Polls for up to ten seconds until the background command touches its file.
        for (int i = 0; i < 100 && !f.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(f.exists());
    }

    @Test
    void redirezioneScriveTutteLeRighe() throws Exception {
        Files.writeString(new File(dir, "a.java").toPath(), "");
        Files.writeString(new File(dir, "bè.java").toPath(), "");
        // The output file sits beside dir rather than inside it, so ls doesn't list it.
        File uscita = new File(dir.getParentFile(), dir.getName() + ".txt");
        // The ">" argument makes the next argument the file that receives the command's output.
        wndexec w = new wndexec("ls", "-1##" + dir + "##>##" + uscita + "##", 5);
        assertEquals(0, w.CommandExecWithRedirection());
        // Files.readString decodes UTF-8, so the non-ASCII name checks that the redirected output
        // keeps its encoding.
        assertEquals("a.java\nbè.java\n", Files.readString(uscita.toPath()));
        uscita.delete();
    }
}
