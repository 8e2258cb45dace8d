/*
 * End-to-end tests that start the built jar as a separate process in a fresh temporary folder,
 * then check its exit code, console output, written files and logs. The repository is built once
 * by a script and served over HTTP for every test. Each test writes its own confinst.ini through
 * installazione, runs the jar through lancia or avviaJar, and reads the results back with leggi
 * and log. Extra servers go through avvia, which records them in servizi so that ferma can stop
 * them after the class.
 */
package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs dist/dornebex.jar as its users do, in a folder of its own, against the stand-ins of
 * stubs/: the repository (stubs/repo.sh, version 1.2.0) served by python3 -m http.server, the
 * installer stand-in inside it, MxServer and dnsmasq.
 */
class DornebexIT {

    /**
     * The tests take this from user.dir, so they must run from the project root; the relative
     * paths stubs/... and dist/... rely on the same.
     */
    static final File PROGETTO = new File(System.getProperty("user.dir"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * These flags keep the jar non-interactive and windowless; con appends each test's own flags
     * to them.
     */
    static final String[] SENZA_FINESTRA = {"-Ddornebex.interattivo=no", "-Ddornebex.output=invisibile"};
    static final List<Process> servizi = new ArrayList<>();
    static int portaRepo;

    @TempDir
    static File repo;

    @TempDir
    File dir;

    @BeforeAll
    static void repository() throws Exception {
        // The script must exit with 0. It fills the folder for version 1.2.0, the value later
        // tests expect to find written into confinst.ini.
        assertEquals(0, new ProcessBuilder("bash", "stubs/repo.sh", repo.getPath(), "1.2.0").inheritIO().start().waitFor());
        portaRepo = portaLibera();
        avvia(new File(repo, "http.out"), "python3", "-m", "http.server", "" + portaRepo, "--bind", "127.0.0.1",
                "--directory", repo.getPath());
        // Waits until the Python server accepts connections, so the first test doesn't race its
        // start.
        attendi(portaRepo);
    }

    @AfterAll
    static void ferma() {
        servizi.forEach(Process::destroy);
    }

    static int portaLibera() throws Exception {
        // Binding port 0 makes the OS choose a free port; the socket is closed and only the number
        // is handed on to a server.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Process avvia(File uscita, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(uscita).start();
        servizi.add(p);
        return p;
    }

    static void attendi(int porta) throws Exception {
        // Tries up to 100 times at 100 ms, about ten seconds. It returns quietly even if the port
        // never opens, so the failure shows up in the test itself.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", porta)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** Writes confinst.ini ([Mxagent] gets the given lines) and links jre/17 to this JDK. */
    void installazione(String mxagent) throws Exception {
        // Overwrites the whole file on each call, so a test can call it again to change the
        // [Mxagent] keys between runs.
        Files.writeString(new File(dir, "confinst.ini").toPath(),
                "[Installazione]\nDirDati=dati\n\n[Mxagent]\nInstallMxagentJre=17\n" + mxagent);
        File jre = new File(dir, "jre/17");
        // The link is made only once per folder, since createSymbolicLink fails when the path
        // already exists.
        if (!jre.exists()) {
            jre.getParentFile().mkdirs();
            Files.createSymbolicLink(jre.toPath(), new File(System.getProperty("java.home")).toPath());
        }
    }

    /** Starts java -D… -jar dist/dornebex.jar in dir, under xvfb-run when asked. */
    Process avviaJar(boolean xvfb, String... argomenti) throws Exception {
        // With xvfb-run -a, the JVM gets a virtual X display on a free server number.
        List<String> cmd = new ArrayList<>(xvfb ? List.of("xvfb-run", "-a", JAVA) : List.of(JAVA));
        cmd.addAll(Arrays.asList(argomenti));
        // The -D flags must come before -jar, or the JVM would hand them to the program as
        // arguments.
        cmd.addAll(List.of("-jar", new File(PROGETTO, "dist/dornebex.jar").getPath()));
        // Every run in dir appends to uscita.txt, so a later run keeps the earlier one's messages.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "uscita.txt")));
        pb.environment().put("LD_LIBRARY_PATH", new File(PROGETTO, "dist").getPath());
        if (!xvfb) {
            // Without DISPLAY the jar finds no graphical environment, which
            // senzaDisplayFinestraNonAperta relies on.
            pb.environment().remove("DISPLAY");
        }
        return pb.start();
    }

    /** Runs the jar in dir and returns its exit code. */
    int lancia(String... argomenti) throws Exception {
        return attendiFine(avviaJar(false, argomenti));
    }

    int attendiFine(Process p) throws Exception {
        // A run longer than 90 seconds is killed and fails the test instead of hanging the build.
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("il programma non è terminato");
        }
        return p.exitValue();
    }

    /**
     * Returns a new array with a's items followed by b's, so SENZA_FINESTRA itself is never
     * changed.
     */
    String[] con(String[] a, String... b) {
        List<String> l = new ArrayList<>(Arrays.asList(a));
        l.addAll(Arrays.asList(b));
        return l.toArray(new String[0]);
    }

    String leggi(String file) throws Exception {
        return Files.readString(new File(dir, file).toPath());
    }

    /** Every log of the runs in dir: a second run at once writes dornebex.log.1. */
    String log() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Matches dornebex.log and its numbered files but skips the .lck file that
        // java.util.logging keeps beside them. listFiles gives no fixed order, so the checks use
        // only contains.
        for (File f : dir.listFiles((d, n) -> n.startsWith("dornebex.log") && !n.endsWith(".lck"))) {
            sb.append(Files.readString(f.toPath()));
        }
        return sb.toString();
    }

    @Test
    void comandoNonValidoTerminaConUno() throws Exception {
        // An unknown command is refused with exit code 1, and the allowed values are printed on
        // the console.
        assertEquals(1, lancia("-Ddornebex.command=cancella"));
        assertTrue(leggi("uscita.txt").contains("valore property dornebex.command non valido (ammessi: installa|reinstalla|aggiorna)"));
    }

    @Test
    void senzaDirDatiTerminaConUno() throws Exception {
        // No confinst.ini exists here, so DirDati can't be read. The log still starts with the
        // version, which the test reads from the progetto.versione property the test run must set.
        assertEquals(1, lancia("-Ddornebex.interattivo=no", "-Ddornebex.output=invisibile"));
        String log = leggi("dornebex.log");
        assertTrue(log.contains("Versione programma: " + System.getProperty("progetto.versione")));
        assertTrue(log.contains("Errore: Percorso DirDati non valido"));
    }

    @Test
    void installaScaricaRegistraELanciaInstaller() throws Exception {
        // With the server marked as not installed, installa downloads the installer, records its
        // version and starts it.
        installazione("HTTPRepo=localhost:" + portaRepo + "\nInstallMxagentServer=0\n");
        assertEquals(0, lancia(con(SENZA_FINESTRA, "-Ddornebex.command=installa", "-Ddornebex.timeout=20000")));
        assertTrue(new File(dir, "mxagentinstaller.jar").exists());
        assertTrue(leggi("confinst.ini").contains("InstallMxagentInstaller=1.2.0"));
        // The properties file is written in sorted key order, so this checks the exact set the jar
        // passes on, including the timeout.
        assertEquals("mxagentinstaller.command=installa\nmxagentinstaller.interattivo=no\nmxagentinstaller.mode=0\n"
                + "mxagentinstaller.output=invisibile\nmxagentinstaller.timeout=20000\n", leggi("mxagentinstaller.properties"));
    }

    @Test
    void installaConServerGiaInstallatoNonScarica() throws Exception {
        installazione("HTTPRepo=localhost:" + portaRepo + "\nInstallMxagentServer=1\n");
        // No command flag means the default command, installa, as finestraSottoXvfb shows. With
        // the server marked installed, nothing is fetched and the installer isn't started.
        assertEquals(0, lancia(SENZA_FINESTRA));
        assertFalse(new File(dir, "upd_vermxagentinstaller.ini").exists());
        assertFalse(new File(dir, "mxagentinstaller.properties").exists());
    }

    @Test
    void reinstallaIgnoraServerGiaInstallato() throws Exception {
        installazione("HTTPRepo=localhost:" + portaRepo + "\nInstallMxagentServer=1\n");
        assertEquals(0, lancia(con(SENZA_FINESTRA, "-Ddornebex.command=reinstalla")));
        assertTrue(leggi("confinst.ini").contains("InstallMxagentInstaller=1.2.0"));
        assertTrue(leggi("mxagentinstaller.properties").contains("mxagentinstaller.command=reinstalla"));
    }

    @Test
    void aggiornaScaricaSoloUnaVersionePiuNuova() throws Exception {
        // 1.1.0 is older than the repository's 1.2.0, so the first run fetches the update.
        installazione("HTTPRepo=localhost:" + portaRepo + "\nInstallMxagentInstaller=1.1.0\n");
        assertEquals(0, lancia(con(SENZA_FINESTRA, "-Ddornebex.command=aggiorna")));
        assertTrue(leggi("confinst.ini").contains("InstallMxagentInstaller=1.2.0"));
        // The files are deleted so the second run's effect can be seen: with 1.2.0 now recorded,
        // nothing is downloaded, yet the installer is still started with aggiorna.
        assertTrue(new File(dir, "mxagentinstaller.zip").delete());
        assertTrue(new File(dir, "mxagentinstaller.properties").delete());

        assertEquals(0, lancia(con(SENZA_FINESTRA, "-Ddornebex.command=aggiorna")));
        assertFalse(new File(dir, "mxagentinstaller.zip").exists());
        assertTrue(leggi("mxagentinstaller.properties").contains("mxagentinstaller.command=aggiorna"));
    }

    @Test
    void mode1LeggeVersioneServerENotificaGliErrori() throws Exception {
        int porta = portaLibera();
        File notifiche = new File(dir, "mxserver.out");
        // Runs the MxServer source file directly on a free port, reporting version 2.0.0, and its
        // notifications go to mxserver.out.
        avvia(notifiche, JAVA, "stubs/MxServer.java", "" + porta, "2.0.0");
        attendi(porta);
        // Copies the project's mxserver.ini with its Port rewritten to the server just started.
        Files.writeString(new File(dir, "mxserver.ini").toPath(),
                Files.readString(new File(PROGETTO, "stubs/mxserver.ini").toPath()).replaceAll("Port=\\d+", "Port=" + porta));
        String[] aggiorna = con(SENZA_FINESTRA, "-Ddornebex.command=aggiorna", "-Ddornebex.mode=1");
        installazione("HTTPRepo=localhost:" + portaRepo + "\n");
        assertEquals(0, lancia(aggiorna));
        assertTrue(log().contains("Versione mexal rilevata: 2.0.0\n"));

        // HTTPRepo now points at a port where nothing listens, so the download fails. The jar
        // exits with 1, notifies the server with code 105 and writes the phase and the code into
        // flag.ini.
        installazione("HTTPRepo=localhost:" + portaLibera() + "\n");
        assertEquals(1, lancia(aggiorna));
        assertTrue(Files.readString(notifiche.toPath())
                .contains("notify token=73656772657461 cod=105 descr=Errore nel download di upd_vermxagentinstaller.ini"));
        assertTrue(leggi("flag.ini").contains("fase=0"));
        assertTrue(leggi("flag.ini").contains("codice_ritorno=105"));
    }

    @Test
    void repositoryDalRecordSrv() throws Exception {
        int porta = portaLibera();
        File uscita = new File(dir, "dnsmasq.out");
        // dnsmasq stays in the foreground, ignores the system config, resolv and hosts files, and
        // answers only the one SRV record that points at the repository port.
        avvia(uscita, "dnsmasq", "-k", "--conf-file=/dev/null", "--port=" + porta, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=",
                "--srv-host=_mxrepo._tcp.prova.test,localhost," + portaRepo);
        attendi(porta);
        // The standard JNDI property sends the jar's DNS queries to this dnsmasq rather than to
        // the system resolver.
        String dns = "-Djava.naming.provider.url=dns://127.0.0.1:" + porta;
        installazione("RecordDnsHTTPRepo=_mxrepo._tcp.prova.test\n");
        assertEquals(0, lancia(con(SENZA_FINESTRA, dns)));
        // The record's target and port become the repository host, and /mxagentserver/current is
        // appended to it.
        assertTrue(log().contains("server repository =localhost:" + portaRepo + "/mxagentserver/current"));

        installazione("RecordDnsHTTPRepo=_nessuno._tcp.prova.test\n");
        assertEquals(1, lancia(con(SENZA_FINESTRA, dns)));
        assertTrue(log().contains("Nessuna entry trovata nel record DNS."));
    }

    /** A repository tree of its own under the served folder, with the given version file. */
    File albero(String nome, String versione) throws Exception {
        // Each tree gets its own prefix under the served folder, so HTTPRepo=localhost:port/nome
        // serves the chosen version file.
        File d = new File(repo, nome + "/mxagentserver/current/linux/x86_32");
        d.mkdirs();
        Files.writeString(new File(d, "upd_vermxagentinstaller.ini").toPath(), versione);
        return d;
    }

    @Test
    void erroriTerminanoConIlLoroCodice() throws Exception {
        // mxserver.ini points at a port where nothing listens, so reading the server version fails
        // with code 110.
        Files.writeString(new File(dir, "mxserver.ini").toPath(), "[MxSrvStartup]\nPort=" + portaLibera() + "\n");
        installazione("HTTPRepo=localhost:" + portaRepo + "\n");
        assertEquals(1, lancia(con(SENZA_FINESTRA, "-Ddornebex.command=aggiorna", "-Ddornebex.mode=1")));
        assertTrue(leggi("flag.ini").contains("codice_ritorno=110"));

        // Written directly without InstallMxagentJre, because installazione would add that key.
        Files.writeString(new File(dir, "confinst.ini").toPath(),
                "[Installazione]\nDirDati=dati\n[Mxagent]\nHTTPRepo=localhost:" + portaRepo + "\n");
        assertEquals(1, lancia(SENZA_FINESTRA));
        assertTrue(log().contains("Valore di InstallMxagentJre non valido"));

        // log() still holds the earlier runs' logs, so each check below looks for a message that
        // only the newest run writes.
        albero("illeggibile", "[Installazione]\n");
        installazione("HTTPRepo=localhost:" + portaRepo + "/illeggibile\n");
        assertEquals(1, lancia(SENZA_FINESTRA));
        assertTrue(log().contains("Errore in lettura di upd_vermxagentinstaller.ini."));

        // Version 9.0.0 is newer than the one recorded, so a download is tried, but the tree has
        // no zip.
        File senzaZip = albero("senzazip", "[Installazione]\nInstallMxagentInstaller=9.0.0\n");
        installazione("HTTPRepo=localhost:" + portaRepo + "/senzazip\n");
        assertEquals(1, lancia(SENZA_FINESTRA));
        assertTrue(log().contains("Errore nel download del mxagentinstaller."));

        Files.writeString(new File(senzaZip, "mxagentinstaller.zip").toPath(), "non è uno zip");
        assertEquals(1, lancia(SENZA_FINESTRA));
        assertTrue(log().contains("Errore nel dezippare mxagentinstaller.zip."));
    }

    @Test
    void installerCheNonRispondePiuTerminaCon109() throws Exception {
        // the installer answers "SONO QUI", then ends without "KILL_YOURSELF"
        File java = new File(dir, "jre/muto/bin/java");
        java.getParentFile().mkdirs();
        Files.writeString(java.toPath(), "#!/bin/sh\nprintf 'SONO QUI\\0' | dd of=/dev/shm/mxalnat_200 conv=notrunc 2>/dev/null\n");
        java.setExecutable(true);
        Files.writeString(new File(dir, "confinst.ini").toPath(),
                "[Installazione]\nDirDati=dati\n[Mxagent]\nInstallMxagentJre=muto\nHTTPRepo=localhost:" + portaRepo + "\n");
        assertEquals(1, lancia(SENZA_FINESTRA));
        assertTrue(log().contains("Problemi nel lancio del programma mxagentinstaller."));
        // Removes the region so that later tests start without it.
        new File("/dev/shm/mxalnat_200").delete();
    }

    @Test
    void secondaIstanzaRifiutata() throws Exception {
        // Nothing ever answers on this socket, so the first run's download stalls and that run
        // keeps holding the instance lock.
        try (ServerSocket muto = new ServerSocket(0)) {
            installazione("HTTPRepo=localhost:" + muto.getLocalPort() + "\n");
            Process prima = avviaJar(false, con(SENZA_FINESTRA, "-Ddornebex.timeout=30000"));
            // Waits up to 20 seconds for the first run to log that a download has begun, so the
            // lock is surely taken before the second run starts.
            for (int i = 0; i < 200 && !log().contains("download di"); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, lancia(SENZA_FINESTRA));
            prima.destroy();
            assertTrue(log().contains("Un'altra istanza del programma risulta già in esecuzione."));
        }
    }

    @Test
    void regioneRimastaNonBlocca() throws Exception {
        File regione = new File("/dev/shm/mxalnat_200");
        // A leftover, zero-filled 100-byte region must not block the run, and the jar must remove
        // it by the end.
        Files.write(regione.toPath(), new byte[100]);
        installazione("HTTPRepo=localhost:" + portaRepo + "\n");
        assertEquals(0, lancia(SENZA_FINESTRA));
        assertFalse(regione.exists());
    }

    @Test
    void senzaDisplayFinestraNonAperta() throws Exception {
        assertEquals(0, lancia("-Ddornebex.output=visibile", "-Ddornebex.interattivo=no"));
        assertTrue(leggi("uscita.txt").contains("Ambiente grafico non presente."));
    }

    @Test
    void finestraSottoXvfb() throws Exception {
        installazione("HTTPRepo=localhost:" + portaRepo + "\n");
        // Under xvfb-run the window opens, and the default installa command completes.
        assertEquals(0, attendiFine(avviaJar(true, "-Ddornebex.output=visibile", "-Ddornebex.interattivo=no")));
        assertTrue(log().contains("Comando installa terminato con esito positivo."));
    }
}
