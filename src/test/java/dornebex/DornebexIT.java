package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs dist/dornebex.jar as its users do, in a folder of its own.
 */
class DornebexIT {

    static final File PROGETTO = new File(System.getProperty("user.dir"));

    @TempDir
    File dir;

    /** Starts java -D… -jar dist/dornebex.jar in dir and returns its exit code. */
    int lancia(String... argomenti) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(Arrays.asList(argomenti));
        cmd.addAll(List.of("-jar", new File(PROGETTO, "dist/dornebex.jar").getPath()));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "uscita.txt"));
        pb.environment().put("LD_LIBRARY_PATH", new File(PROGETTO, "dist").getPath());
        Process p = pb.start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("il programma non è terminato");
        }
        return p.exitValue();
    }

    String leggi(String file) throws Exception {
        return Files.readString(new File(dir, file).toPath());
    }

    @Test
    void comandoNonValidoTerminaConUno() throws Exception {
        assertEquals(1, lancia("-Ddornebex.command=cancella"));
        assertTrue(leggi("uscita.txt").contains("valore property dornebex.command non valido (ammessi: installa|reinstalla|aggiorna)"));
    }

    @Test
    void senzaDirDatiTerminaConUno() throws Exception {
        assertEquals(1, lancia("-Ddornebex.interattivo=no", "-Ddornebex.output=invisibile"));
        String log = leggi("dornebex.log");
        assertTrue(log.contains("Versione programma: " + System.getProperty("progetto.versione")));
        assertTrue(log.contains("Errore: Percorso DirDati non valido"));
    }
}
