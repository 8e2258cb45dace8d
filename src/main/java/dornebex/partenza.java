package dornebex;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Startup sequence: read confinst.ini, open the log, read the version from the manifest, check the
 * dornebex.* system properties, then start either the window or the headless loop. Any
 * invalid setting ends the process with exit code 1 before anything else runs.
 */
public class partenza {

    public static Logger logger = Logger.getLogger("MyLogger");
    private FileHandler file = null;
    
    public static boolean bDebug = false;
    public static String szRitorno;
    public static  String szCommand;
    public static  String szOutput;
    public static  String szInterattivo;
    public static  String szTimeout;
    public static  String szMode;

    public static  String szStringaTornata;
    public static  String szRichiestaUscita = "NO";
    public static  ArrayList fileJarEsterni = new ArrayList();
    public static  String szAutenticazione;
    public static  String szVersion;
    public static  String szVersionHR;
    public static  String szHTTPResponse;

    /**
     * Goes up iNumeroLivelli parent directories, e.g. "/a/b/c/d/e" with 2 gives "/a/b/c". The path
     * must have at least that many parents, because getParentFile returns null past the root.
     */
    String RisaliLivelliDir(String szFile, int iNumeroLivelli) 
    {
		String szRitorno = szFile;
		
		for (int i = 0; i < iNumeroLivelli; i++)
		{
			File f = new File(szRitorno);
			File f1 = f.getParentFile();
			szRitorno = f1.toString();
		}
		
		return szRitorno;
    }

    public partenza()
    {
		boolean append=true;
                boolean bAmbienteGrafico = true;
		String szFileLog = "";
		
                String Barra = System.getProperty("file.separator");
		
		szRitorno = PassIni.getIniString("confinst.ini", "Installazione", "DirDati", "");
                
                // Only whether DirDati is empty matters here, not its value. When it is set and
                // user.dir/log exists, the log goes there; otherwise it goes to dornebex.log
                // in the working directory.
                if(szRitorno.equals(""))
                    szFileLog = "dornebex.log";
                else
                {
                    File fTmp = new File(System.getProperty("user.dir") + Barra + "log");
                    if(fTmp.exists() && fTmp.isDirectory())
                        szFileLog = System.getProperty("user.dir") + Barra + "log" + Barra + "dornebex.log";
                    else
                        szFileLog = "dornebex.log";
                }
		
		// If the handler cannot be created the process exits, since file would stay null and
		// setFormatter would fail.
		try
		{
			file = new FileHandler(szFileLog,append);
		}
		catch(IOException ioe)
		{
			logger.warning("Impossibile creare il file...");
			System.exit(1);
		}
		
		file.setFormatter(new LogFormatter());
        logger.addHandler(file);

        // Unless bDebug is set, log records go only to the file and not also to the console.
        if(!bDebug)
        	logger.setUseParentHandlers(false);

		putlog("Lancio programma");

                String OSname = System.getProperty("os.name") ;
                
                Attributes attrs = null;
                 
                try 
                {
                    Class clazz = partenza.class;

                    // nome classe con estensione (non e' incluso il package)
                    String className = clazz.getSimpleName() + ".class";

                    // costruisce il path della classe
                    String classPath = clazz.getResource(className).toString();
                    
                    // Inside a jar the class URL looks like
                    // "jar:file:/x/dornebex.jar!/dornebex/partenza.class". Cutting after
                    // "!" and adding the path gives the jar's own manifest.
                    if (classPath.startsWith("jar")) 
                    {
                        // Oggetto manifest completo per accessi a tutti gli attributi
                        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
                            "/META-INF/MANIFEST.MF";
                        InputStream streamManifest = new URL(manifestPath).openStream();
                        Manifest manifest = new Manifest(streamManifest);
                        streamManifest.close();
                        if(manifest != null) {
                            attrs = manifest.getMainAttributes();
                        }

                    } 
                    else 
                    {
                        // esecuzione fuori dal jar: legge il manifest dal jar in dist
                        // From a class directory such as
                        // "file:/home/u/proj/build/classes/dornebex/partenza.class", four
                        // levels up is "file:/home/u/proj".
                        String szPathJar = RisaliLivelliDir(classPath, 4);
                        szPathJar += "/dist/dornebex.jar";
                        
                        // This strips the URL prefix as File has rewritten it. Where the separator
                        // is "/", "file:" leaves "/home/u/proj/dist/dornebex.jar". On Windows,
                        // where separators become backslashes, "file:\" leaves
                        // "C:\proj/dist/dornebex.jar".
                        if(Barra.equals("/"))
                            szPathJar = szPathJar.substring(5);
                        else
                            szPathJar = szPathJar.substring(6);
                        
                        JarFile jarfile = new JarFile(szPathJar);
                        
                        // Oggetto manifest completo per accessi a tutti gli attributi
                        Manifest manifest = jarfile.getManifest();
                        if(manifest != null) {
                            attrs = manifest.getMainAttributes();
                        }
                        jarfile.close();
                    }

                } 
                catch (Exception ex) 
                {
                    // Any failure reading the manifest is fatal, but a manifest without the
                    // version attributes is not.
                    System.err.println("accesso manifest: " + ex.getLocalizedMessage());
                    System.exit(1);
                }

                // Proprieta di versione
                szVersion = attrs != null && attrs.getValue("Versione-setup-nr") != null
                        ? attrs.getValue("Versione-setup-nr") : "sviluppo";
                // With no manifest or no attribute, both version strings fall back to "sviluppo".
                // szVersionHR also goes into the User-Agent of every download.
                szVersionHR = attrs != null && attrs.getValue("Versione-setup-hr") != null
                        ? attrs.getValue("Versione-setup-hr") : "sviluppo";

                putlog("Versione programma: " + szVersion); 
                    
                // Each property is lowercased before it is checked, so "VISIBILE" or "SI" is
                // accepted and stored in lowercase.
                szOutput = System.getProperty("dornebex.output", // nome property
                                                "visibile").toLowerCase();        // default
                
                if(szOutput.matches("^(visibile|invisibile)$") == false)
                {
                    putlog("valore property dornebex.output non valido (ammessi: visibile|invisibile)");
                    System.err.println("valore property dornebex.output non valido (ammessi: visibile|invisibile)");
                    System.exit(1); 
                }
                
                putlog("parametro dornebex.output = " + szOutput);

                szInterattivo = System.getProperty("dornebex.interattivo", // nome property
                                                "si").toLowerCase();        // default
                
                if(szInterattivo.matches("^(si|no)$") == false)
                {
                    putlog("valore property dornebex.interattivo non valido (ammessi: si|no)");
                    System.err.println("valore property dornebex.interattivo non valido (ammessi: si|no)");
                    System.exit(1); 
                }
                
                putlog("parametro dornebex.interattivo = " + szInterattivo);

                szCommand = System.getProperty("dornebex.command", // nome property
                                                "installa").toLowerCase();        // default
                
                if(szCommand.matches("^(installa|reinstalla|aggiorna)$") == false)
                {
                    putlog("valore property dornebex.command non valido (ammessi: installa|reinstalla|aggiorna)");
                    System.err.println("valore property dornebex.command non valido (ammessi: installa|reinstalla|aggiorna)");
                    System.exit(1); 
                }
                
                putlog("parametro dornebex.command = " + szCommand);

                szTimeout = System.getProperty("dornebex.timeout", // nome property
                                                "60000").toLowerCase();        // default
                
                // Digits only, in milliseconds. It is later parsed with Integer.parseInt for both the
                // connect and the read timeout.
                if(szTimeout.matches("[0-9]+") == false)
                {
                    putlog("valore property dornebex.timeout non valido (ammessi solo valori numerici in millisecondi)");
                    System.err.println("valore property dornebex.timeout non valido (ammessi solo valori numerici in millisecondi)");
                    System.exit(1); 
                }
                
                putlog("parametro dornebex.timeout = " + szTimeout);
        
                szMode = System.getProperty("dornebex.mode", // nome property
                                                "0").toLowerCase();        // default
                
                if(szMode.matches("^(0|1)$") == false)
                {
                    putlog("valore property dornebex.mode non valido (ammessi solo valori 0 e 1)");
                    System.err.println("valore property dornebex.mode non valido (ammessi solo valori 0 e 1)");
                    System.exit(1); 
                }
                
                putlog("parametro dornebex.mode = " + szMode);
        
        
                putlog("Sistema operativo: " + OSname);
                putlog("Directory corrente: " + System.getProperty("user.dir"));
        
                // On Linux the window is opened only when interactive or visible output is asked
                // for. With interattivo=no and output=invisibile it runs mainloop with no GUI.
                if(OSname.indexOf("Linux") > -1) 
                {
                    if(szInterattivo.equals("si") || szOutput.equals("visibile"))
                    {
                        try
                        {
                            // Without a usable display this may throw an Error rather than an
                            // Exception, so only Error is caught; a headless environment counts
                            // as no display too.
                            GraphicsEnvironment.getLocalGraphicsEnvironment();
                            bAmbienteGrafico = !GraphicsEnvironment.isHeadless();
                        }
                        catch (Error e)
                        {
                            bAmbienteGrafico = false;
                        }

                        if(!bAmbienteGrafico)
                        {
                            putlog("Ambiente grafico non presente.");
                            System.out.println("Ambiente grafico non presente.");
                            // A missing display ends the run with exit code 0, not as a failure.
                            System.exit(0);
                        }
                        
                        new mainform();

                    }
                    else
                        new mainloop(null);
                }
                else
                {
                        // On other systems the window is always opened, whatever interattivo and
                        // output say.
                        new mainform();
                }
    }

    /**
     * Every message gets a "dd/MM/yy HH:mm:ss" prefix in its text and is logged at INFO level.
     * Callers may use it only after the constructor has added the file handler.
     */
    public static void putlog(String szBuffer)
    {
        System.setProperty("user.timezone", "Europe/Rome");

        Date date = new Date();
        Format formatter1 = new SimpleDateFormat("dd/MM/yy");
        String szData = formatter1.format(date);
        Format formatter2 = new SimpleDateFormat("HH:mm:ss");
        String szOra = formatter2.format(date); 
 
        logger.info(szData + " " + szOra + " " + szBuffer);
    }
}
