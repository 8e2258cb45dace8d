/*
 * Downloads files and HTTP replies, unpacks zip archives, sets file permissions, starts a separate
 * installer jar, reads the version of a local server, compares dotted versions and ends the
 * process. Each network call takes its timeout and its User-Agent suffix from partenza.szTimeout
 * and partenza.szVersionHR, so partenza must have set both first; with a null szTimeout,
 * Integer.parseInt throws. Failures are gathered in the static lista_errori. GetFromInternet
 * stores the reply body in partenza.szHTTPResponse, which Uscita then logs. Download errors are
 * logged and rethrown as IOException, while GetInfoFromServer, SettaAttributiFile and
 * LanciaJarInstaller report failure through their return values.
 */
package dornebex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JProgressBar;

public class service {
    
    public  String Barra = System.getProperty("file.separator");
    /**
     * Shared by all instances and by the static methods. Download and fetch failures add their
     * exception message, and a failed permission change adds the file's canonical path. Nothing in
     * this class ever clears it.
     */
    public static  ArrayList lista_errori = new ArrayList();

    private static void loggaInfoProxy(Proxy proxy){
        String hostname = "";
        String porta = "";
        if(proxy == Proxy.NO_PROXY)
        {
            hostname = "<none>";
            porta = "<none>";
        }
        else{
            hostname = ((InetSocketAddress)proxy.address()).getHostName();
            porta = String.valueOf(((InetSocketAddress)proxy.address()).getPort());
        }

        partenza.putlog(String.format("proxy settings: %s:%s", hostname, porta));
    }

    /**
     * Streams the URL into localFile in 4 KB chunks through the given proxy and moves the optional
     * progress bar. Any exception is logged, its message added to lista_errori, and it is rethrown
     * as an IOException with the same message, so callers see neither the original type nor the
     * cause.
     */
    public void DownloadOneFile(URL website, File localFile, JProgressBar pbar, Proxy proxy) throws IOException
    {
        InputStream is = null;
        BufferedOutputStream fos = null;

        try
        {
            URLConnection urlConn = website.openConnection(proxy);//connect

            loggaInfoProxy(proxy);
            
            // The same value serves as both read and connect timeout in milliseconds. partenza
            // only checks that it is all digits, so a number beyond int range throws
            // NumberFormatException here, which becomes an IOException below.
            urlConn.setReadTimeout(Integer.parseInt(partenza.szTimeout));
            urlConn.setConnectTimeout(Integer.parseInt(partenza.szTimeout));

            urlConn.setRequestProperty("User-Agent", "User-Agent Acmesoft livesync-" + partenza.szVersionHR);                
            
            is = urlConn.getInputStream();               //get connection inputstream
            int cl = urlConn.getContentLength();
            long start = System.currentTimeMillis();

            fos = new BufferedOutputStream(new FileOutputStream(localFile.getCanonicalPath()));      //open outputstream to local file

            byte[] buffer = new byte[4096];              //declare 4KB buffer
            int len;
            int quanti = 0;

            if(pbar != null)
                pbar.setValue(0);

            partenza.putlog(String.format("download file %s in corso", website.toString()));

            while ((len = is.read(buffer)) > 0)          //fino a EOF
            {
                fos.write(buffer, 0, len);
                quanti += len;
                // Progress is bytes received over the reported content length. For example, 8192
                // of 16384 bytes gives 50.0, shown as 50; the bar is set to 100 after the loop in
                // any case.
                float percent = (quanti * 100f / cl);
                if(pbar != null)
                    pbar.setValue((int)percent);
            }

            if(is != null)
                is.close();   // close input stream

            if(fos != null)
            {
                fos.flush();
                fos.close();  // close output stream
            }

            if(pbar != null)
                pbar.setValue(100);

            long elapsedTimeMillis = System.currentTimeMillis()-start;

            partenza.putlog(String.format("download file %s completato in %d secondi",
                            website.toString(),
                            elapsedTimeMillis/1000));

        }
        catch(Exception ex)
        {
            lista_errori.add(ex.getMessage());
            partenza.putlog("errore in funzione download: " + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Same download as the four-argument overload. Afterwards, when szAttributi is not empty, the
     * mode is applied with chmod. A chmod failure only adds the canonical path to lista_errori and
     * does not throw, so the caller must inspect the list to notice it.
     */
    public void DownloadOneFile(URL website, File localFile, JProgressBar pbar, Proxy proxy, String szAttributi) throws IOException
    {

        InputStream is = null;
        BufferedOutputStream fos = null;
        String szRitorno = "OK";
        
        try
        {
            URLConnection urlConn = website.openConnection(proxy);//connect

            loggaInfoProxy(proxy);
            
            urlConn.setReadTimeout(Integer.parseInt(partenza.szTimeout));
            urlConn.setConnectTimeout(Integer.parseInt(partenza.szTimeout));

            urlConn.setRequestProperty("User-Agent", "User-Agent Acmesoft livesync-" + partenza.szVersionHR);                
            
            is = urlConn.getInputStream();               //get connection inputstream
            int cl = urlConn.getContentLength();
            long start = System.currentTimeMillis();

            fos = new BufferedOutputStream(new FileOutputStream(localFile.getCanonicalPath()));      //open outputstream to local file

            byte[] buffer = new byte[4096];              //declare 4KB buffer
            int len;
            int quanti = 0;

            if(pbar != null)
                pbar.setValue(0);

            partenza.putlog(String.format("download file %s in corso", website.toString()));

            while ((len = is.read(buffer)) > 0)          //fino a EOF
            {
                fos.write(buffer, 0, len);
                quanti += len;
                float percent = (quanti * 100f / cl);
                if(pbar != null)
                    pbar.setValue((int)percent);
            }

            if(is != null)
                is.close();   // close input stream

            if(fos != null)
            {
                fos.flush();
                fos.close();  // close output stream
            }

            if(pbar != null)
                pbar.setValue(100);

            long elapsedTimeMillis = System.currentTimeMillis()-start;

            partenza.putlog(String.format("download file %s completato in %d secondi",
                            website.toString(),
                            elapsedTimeMillis/1000));

        }
        catch(Exception ex)
        {
            lista_errori.add(ex.getMessage());
            partenza.putlog("errore in funzione download: " + ex.getMessage());
            throw new IOException(ex.getMessage());
        }

        // Reached only after a download without exceptions, since the catch above always rethrows.
        if(szAttributi.equals("") == false)
        {
            szRitorno = SettaAttributiFile(szAttributi, localFile.getCanonicalPath());
            if(szRitorno.equals("OK") == false)
                lista_errori.add(localFile.getCanonicalPath());
        }
    }

    /**
     * Runs chmod with the mode and the target path as its two arguments, each ended by "##".
     * Returns "OK" when the command's return code is 0 and "NO" otherwise, logging the failure.
     */
    public String SettaAttributiFile(String szAttributi, String DstFile)
    {
        String szRitorno = "OK";

        wndexec wndEx = new wndexec("chmod", szAttributi + "##" + DstFile + "##", 3);

        int retCode = wndEx.CommandExec(); 
            
        if(retCode == 0)
            szRitorno = "OK";
        else
        {
            partenza.putlog("Errori di impostazione attributi " + szAttributi + " sul file " + DstFile);
            szRitorno = "NO";
        }
        
        return szRitorno;
    }

    /**
     * Changes permissions with File methods instead of an external command. All read, write and
     * execute bits are first cleared for everyone, then each is set from the mode. The second
     * argument of each setter is the negation of the companion flag, so when that flag is true the
     * bit applies to all users rather than to the owner alone. Because && short-circuits, the
     * first call that returns false stops the rest and the method returns false, leaving the bits
     * partly changed.
     */
    public static boolean chmodFile(File f, Chmod mode) {
        partenza.putlog(String.format("chmodFile %s %s", f.getPath(), mode.toString()));

        return
            f.setExecutable(false, false) && f.setWritable(false, false) && f.setReadable(false, false) &&
            f.setExecutable(mode.XU, !mode.XGO) && f.setWritable(mode.WU, !mode.WGO) && f.setReadable(mode.RU, !mode.RGO);
    }

    /**
     * Starts the installer jar from the working directory with the given JVM and forwards the five
     * settings as -D system properties in that jar's own namespace. The call does not wait, so
     * "OK" only reflects the return code of starting the process.
     */
    public String LanciaJarInstaller(String so, String szJvm, String szCommand, String szOutput, String szInterattivo, String szTimeout, String szMode)
    {
        String szRitorno = "OK";

        wndexec wndEx;

        // Linux uses bin/java. Every other system uses bin/javaw.
        if(so.indexOf("Linux") > -1) 
            wndEx = new wndexec(szJvm + Barra + "bin" + Barra + "java", 
                    "-Dmxagentinstaller.command=" + szCommand + "##" +
                    "-Dmxagentinstaller.output=" + szOutput + "##" + 
                    "-Dmxagentinstaller.interattivo=" + szInterattivo + "##" +
                    "-Dmxagentinstaller.timeout=" + szTimeout + "##" +
                    "-Dmxagentinstaller.mode=" + szMode + "##" +
                    "-jar##mxagentinstaller.jar##", 8);
        else
            wndEx = new wndexec(szJvm + Barra + "bin" + Barra + "javaw", 
                    "-Dmxagentinstaller.command=" + szCommand + "##" +
                    "-Dmxagentinstaller.output=" + szOutput + "##" + 
                    "-Dmxagentinstaller.interattivo=" + szInterattivo + "##" +
                    "-Dmxagentinstaller.timeout=" + szTimeout + "##" +
                    "-Dmxagentinstaller.mode=" + szMode + "##" + 
                    "-jar##mxagentinstaller.jar##", 8);

        int retCode = wndEx.CommandExecNoWait(); 
            
        if(retCode == 0)
            szRitorno = "OK";
        else
            szRitorno = "NO";

        return szRitorno;
    }
    
    /**
     * Always ends the process with iValue. Only when mode is "1" and the command is "aggiorna"
     * does it first notify the server on localhost at szPorta, passing the token, the return code
     * and the URL-encoded description without a proxy. When szResetta is "SI", it then records
     * phase 0, the code and the description in flag.ini.
     */
    public void Uscita(int iValue, String szPorta, String szCodiceRitorno, String szMode, String szCommand, String szDescrizione, String szResetta, String szToken) 
    {
        URL url = null;
        int iStatusCode = 0;

        if(szMode.equals("1") &&
           (szCommand.equals("aggiorna"))) {
            try   
            {
                String szDescrizioneUrlEncoded = URLEncoder.encode(szDescrizione,"UTF-8");
                url = new URL("http://localhost:" + szPorta + "/notify?token=" + szToken + "&cod=" + szCodiceRitorno + "&descr=" + szDescrizioneUrlEncoded);

                partenza.szHTTPResponse = "";
                
                iStatusCode = GetFromInternet(url, Proxy.NO_PROXY);
            } 
            catch (MalformedURLException ex) 
            {
                partenza.putlog("Errore MalformedURLException in funzione Uscita = " + ex.getMessage());
            } 
            catch (IOException ex) 
            {
                partenza.putlog("Errore IOException in funzione Uscita = " + ex.getMessage());
            }

            // iStatusCode keeps its initial 0 when the request throws, so both a network failure
            // and a non-200 reply are logged as a failed notification.
            if(iStatusCode != 200 ) {
                partenza.putlog("errore in notifica a mxserver");
            }
            else {
                partenza.putlog("arrivato da mxserver:" + partenza.szHTTPResponse);
            }
            
            if(szResetta.equals("SI") == true)
            {
                PassIni.putIniString("flag.ini", "stato", "fase", "0");
                PassIni.putIniString("flag.ini", "stato", "codice_ritorno", szCodiceRitorno);
                PassIni.putIniString("flag.ini", "stato", "descrizione", szDescrizione);
            }
        }
        System.exit(iValue);
    }

    /**
     * Opens a socket to localhost at szPorta, reads four lines and keeps only the second. For
     * example, "Version: v2.0.0" yields "2.0.0". The method returns "" when the connection or
     * reading fails, because szOutput keeps its initial value.
     */
    public String GetInfoFromServer(String szPorta)
    {
        String szOutput = "";
        BufferedReader input = null;
        Socket socket = null;
        String szTmp = "";
        int iTmp = 0;

        try 
        {
            socket = new Socket("localhost", Integer.parseInt(szPorta));
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            input.readLine();
            szTmp = input.readLine();
            input.readLine();
            input.readLine();

            // The value runs from three characters after ": v" to the end of the line. "NO" means
            // the marker was not found.
            socket.close();

            // Trova la presenza di ": v" che indica l'inizio
            // del valore version (esempio: Version: v2.0.0)
            iTmp = szTmp.indexOf(": v");

            // se non trovato allora torniamo la stringa NO
            if(iTmp == -1)
                szOutput = "NO";
            else
                szOutput = szTmp.substring(iTmp+3);
        } 
        catch (UnknownHostException ex) 
        {
            partenza.putlog("Errore UnknownHostException in funzione GetInfoFromServer = " + ex.getMessage());
        } 
        catch (IOException ex) 
        {
            partenza.putlog("Errore IOException in funzione GetInfoFromServer = " + ex.getMessage());
        }
        
        return szOutput;
    }

    /**
     * Compares two versions of exactly the form major.minor.build.revision and returns 1, -1 or 0.
     * Each string needs at least three dots, otherwise indexOf gives -1 and substring throws. The
     * revision is everything after the third dot, so "1.2.3.4.5" has revision "4.5".
     */
    public int ConfrontaVersioni(String szVersione1, String szVersione2)
    {
        int iReturn = 0;
        int iTmp = 0;
        int iTmp1 = 0;
        String szMajor1 = "";
        String szMinor1 = "";
        String szBuild1 = "";
        String szRevision1 = "";      
        String szMajor2 = "";
        String szMinor2 = "";
        String szBuild2 = "";
        String szRevision2 = "";     

        iTmp = szVersione1.indexOf(".", iTmp1);
        szMajor1 = szVersione1.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        iTmp = szVersione1.indexOf(".", iTmp1);
        szMinor1 = szVersione1.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        iTmp = szVersione1.indexOf(".", iTmp1);
        szBuild1 = szVersione1.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        szRevision1 = szVersione1.substring(iTmp1);

        iTmp = 0;
        iTmp1 = 0;

        iTmp = szVersione2.indexOf(".", iTmp1);
        szMajor2 = szVersione2.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        iTmp = szVersione2.indexOf(".", iTmp1);
        szMinor2 = szVersione2.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        iTmp = szVersione2.indexOf(".", iTmp1);
        szBuild2 = szVersione2.substring(iTmp1, iTmp);
        iTmp1 = iTmp+1;
        szRevision2 = szVersione2.substring(iTmp1);

        // A later part is compared only when all earlier parts are equal, as numbers.
        if(ConfrontaParte(szMajor1, szMajor2) > 0)
        {
            iReturn = 1;
        }
        else if(ConfrontaParte(szMajor1, szMajor2) < 0)
        {
            iReturn = -1;
        }
        else if(ConfrontaParte(szMinor1, szMinor2) > 0)
        {
            iReturn = 1;
        }
        else if(ConfrontaParte(szMinor1, szMinor2) < 0)
        {
            iReturn = -1;
        }
        else if(ConfrontaParte(szBuild1, szBuild2) > 0)
        {
            iReturn = 1;
        }
        else if(ConfrontaParte(szBuild1, szBuild2) < 0)
        {
            iReturn = -1;
        }
        else if(ConfrontaParte(szRevision1, szRevision2) > 0)
        {
            iReturn = 1;
        }
        else if(ConfrontaParte(szRevision1, szRevision2) < 0)
        {
            iReturn = -1;
        }
        else
        {
            iReturn = 0;
        }

        return iReturn;
    }

    // Parts of digits: the longer is the greater, so 10 comes after 9; equal lengths go by
    // String.compareTo.
    private static int ConfrontaParte(String szParte1, String szParte2)
    {
        if(szParte1.length() != szParte2.length())
            return szParte1.length() - szParte2.length();
        return szParte1.compareTo(szParte2);
    }
    
        /**
         * Fetches the URL through the given proxy, stores the decoded body in
         * partenza.szHTTPResponse and returns the HTTP status code. The body is read only after
         * getInputStream, which HttpURLConnection makes throw on error statuses, so those arrive
         * as an IOException rather than as a returned code. A connection that is not HTTP fails
         * the cast and is reported the same way.
         */
        public int GetFromInternet(URL website, Proxy proxy) throws IOException
    {
        InputStream is = null;

        // Cleared first, so a failed call leaves an empty response rather than the previous one.
        partenza.szHTTPResponse = "";
        
        try
        {
            URLConnection urlConn = website.openConnection(proxy);//connect
            loggaInfoProxy(proxy);
            
            urlConn.setReadTimeout(Integer.parseInt(partenza.szTimeout));
            urlConn.setConnectTimeout(Integer.parseInt(partenza.szTimeout));
            
            urlConn.setRequestProperty("User-Agent", "User-Agent Acmesoft mxagentinstaller-" + partenza.szVersionHR);                
            
            is = urlConn.getInputStream();               //get connection inputstream
            
            HttpURLConnection http = (HttpURLConnection) urlConn;
            int StatusCode = http.getResponseCode();
        
            long start = System.currentTimeMillis();

            byte[] buffer = new byte[4096];              //declare 4KB buffer
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            int len;

            partenza.putlog(String.format("GetFromInternet %s in corso", website.toString()));

            while ((len = is.read(buffer)) > 0)          //fino a EOF
            {
                int i;
                
                // Each chunk is kept up to the first zero byte, not up to len.
                for (i = 0; i<buffer.length; i++) {
                    if (buffer[i] == '\0') {
                        break;
                    }
                }

                corpo.write(buffer, 0, i);

                // The buffer is zeroed after each chunk so that bytes left from a longer earlier
                // read are not kept again.
                Arrays.fill(buffer, (byte)0);
            }

            if(is != null)
                is.close();   // close input stream

            // decoded once, so that a character split between two chunks stays whole
            partenza.szHTTPResponse = corpo.toString("UTF-8");

            long elapsedTimeMillis = System.currentTimeMillis()-start;

            partenza.putlog(String.format("GetFromInternet %s completato in %d secondi",
                            website.toString(),
                            elapsedTimeMillis/1000));
            
            return StatusCode;
        }
        catch(Exception ex)
        {
            lista_errori.add(ex.getMessage());
            partenza.putlog("errore in funzione GetFromInternet: " + ex.getMessage());
            throw new IOException(ex.getMessage());
        }



    }

    /**
     * Compares canonical paths, so "..", "." and, where supported, symbolic links are resolved
     * before the check. The base itself counts as inside. A separator is added to the base before
     * the prefix test, so with base "/opt/a" the path "/opt/ab/f" is not taken as inside.
     */
    private static boolean isInsideDir(File baseDir, File f) throws IOException
    {
        String base = baseDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (path.equals(base))
            return true;
        if (!base.endsWith(File.separator))
            base += File.separator;
        return path.startsWith(base);
    }

    /**
     * Extracts every entry of the zip into dst, advancing the progress bar by entry count rather
     * than by bytes. An entry whose resolved path leaves dst stops the whole extraction with an
     * IOException after closing the archive. Files extracted before that entry stay on disk.
     */
    public static void Unzip(String file, String dst, JProgressBar pbar) throws IOException
    {

            int BUFFER = 2048;
            String target = "";

            BufferedOutputStream dest = null;
            BufferedInputStream is = null;
            ZipFile zipfile = new ZipFile(file);
            Enumeration e = zipfile.entries();
            int cl = zipfile.size();
            int quanti = 0;

            if(pbar != null)
                pbar.setValue(0);

            while(e.hasMoreElements()) 
            {
                quanti++;

                ZipEntry entry = (ZipEntry) e.nextElement();

                // For example, after the second of three entries the value is 66.67, logged and
                // shown as 66.
                float percent = (quanti * 100f / cl);

                partenza.putlog("estrazione " + entry);

                target = dst + System.getProperty("file.separator") + entry.getName();

                // An entry named "../x/f" under dst "/opt/a" resolves to "/opt/x/f". That path is
                // outside "/opt/a/", so the extraction stops here before anything is created for
                // it.
                if (!isInsideDir(new File(dst + System.getProperty("file.separator")), new File(target)))
                {
                    partenza.putlog("voce fuori dalla directory di destinazione: " + entry.getName());
                    zipfile.close();
                    throw new IOException("voce zip fuori dalla directory di destinazione: " + entry.getName());
                }

                File fs = new File(target);
                if (entry.isDirectory()) 
                {
                    if(!fs.exists()) 
                    {
                        fs.mkdirs();
                    }
                    continue;
                } 
                else 
                {

                    // The parent folders are made first, since a zip need not hold an entry of
                    // their own before the files inside them.
                    String dirParent = fs.getCanonicalFile().getParent();
                    File   fs1 = new File(dirParent);
                    if(!fs1.exists()) fs1.mkdirs();
                    // The file is created even when its content is not written below, so with the
                    // setup.vocesegreta1 property set, each file entry is left as an empty file.
                    if(!fs.exists()) fs.createNewFile();

                    String vocesegreta1 = System.getProperty("setup.vocesegreta1", null);

                    if (vocesegreta1 != null) {
                        partenza.putlog("unzip fisico saltato");
                    }
                    else {
                                          
                        is = new BufferedInputStream(zipfile.getInputStream(entry));
                        int count;
                        byte data[] = new byte[BUFFER];
                        FileOutputStream fos = new FileOutputStream(target);
                        dest = new BufferedOutputStream(fos, BUFFER);
                        while ((count = is.read(data, 0, BUFFER)) != -1) 
                        {
                            dest.write(data, 0, count);
                        }

                        dest.flush();
                        dest.close();
                        
                        is.close();
                    }
                }

                partenza.putlog(String.format("processate %d / %d entità (%d%%)", quanti, cl, (int)percent));

                if(pbar != null)
                    pbar.setValue((int)percent);

            }

            // Reached only when every entry passed the directory check.
            zipfile.close();

            if(pbar != null)
                pbar.setValue(100);

    }
}
