/*
 * Drives a single install or update run from its constructor. It reads settings from mxserver.ini
 * and confinst.ini, allows only one running instance, works out the repository address, downloads
 * a version file and, when needed, mxagentinstaller.zip, unpacks it and then hands control to
 * StartInstaller. StartInstaller prepares a shared-memory block through the native mxalnat
 * wrapper, launches the installer jar and waits for a two-step handshake through that block. Every
 * failure is logged through partenza.putlog, shown in a dialog only when running interactively
 * with a form, and reported through service.Uscita with its own code from 101 to 110.
 */
package dornebex;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import javax.swing.JOptionPane;

public class mainloop {
  /**
   * Data folders: DirTemp and DirConf are built as the temp and conf subfolders of DirDati, while
   * DirProg is not set in this class.
   */
  public String DirDati
             , DirTemp
             , DirProg
             , DirConf   ;

  /**
   * Final field assigned exactly once in the constructor from the arch key, so every branch of the
   * selection below must set it.
   */
  public final String ArchProduct ;
  public String RESET     = "0"
       , WORKING   = "1"
       ,COMPLETED  = "2";

  /**
   * Static and written by the constructor, so the repository host path stays visible to other code
   * after a mainloop is built; it starts empty and gets the /mxagentserver/current suffix
   * appended.
   */
  public static String HTTPRepo = "";
  /**
   * Static flag set from ConnessioneCriptata; only the value "1" enables it, and it picks https
   * over http for the repository URL.
   */
  public static boolean bConnessioneCriptata = false;
  /**
   * Path of the JRE used to start the installer jar: the current directory, then jre, then the
   * InstallMxagentJre value.
   */
  public String szJvmDir = "";
  /**
   * Creating this instance loads mxalnat, whose static block loads the native library before any
   * password or shared-memory call is made.
   */
  mxalnat fn = new mxalnat();

  /**
   * Identifier of the shared-memory block; StartInstaller passes it, together with lSizeShMem, to
   * every create, get, set and free call.
   */
  public String ShMemID = "200";
  /**
   * Port read from mxserver.ini and passed to every service call, including each Uscita report.
   */
  public String szPorta = "";
  public long lSizeShMem = 100;

  /**
   * Working directory captured when the object is built; the JRE path is resolved relative to it.
   */
  public final String CURRENTDIR = System.getProperty("user.dir");
  /**
   * Password read from mxserver.ini, decrypted and then encrypted again by the native helper; it
   * is sent along with every Uscita call.
   */
  String szToken = "";


  /**
   * The whole run happens here; mf may be null, and every form or dialog access checks for that
   * first.
   */
  public mainloop(mainform mf) {

    String OSname = System.getProperty("os.name");
    String ArchJvm = "";
    String szSistemaOperativo = "";
    String Barra = System.getProperty("file.separator");
    String szTmp = "";
    service mioservizio = new service();
    String szUrlRepo = "";
    String szRitorno = "OK";
    String szVersioneMxagentInstallerRemota = "";
    String szVersioneMxagentInstallerLocale = "";
    String szVersioneMexal = "";
    JProgressDialog jp = null;
    URL url = null;
    File miofile = null;
    boolean bScaricaMxagentInstaller = false;

    if (mf != null) {
      mf.jProgressBarAvanzamento.setMinimum(0);
      mf.jProgressBarAvanzamento.setMaximum(100);
    }

    // Any OS name that does not contain "Linux" is treated as windows when the repository path is
    // built.
    if (OSname.indexOf("Linux") > -1) {
      szSistemaOperativo = "linux";
    } else {
      szSistemaOperativo = "windows";
    }

    szPorta = PassIni.getIniString("mxserver.ini", "MxSrvStartup", "Port", "");

    szTmp = PassIni.getIniString("mxserver.ini", "MxSrvStartup", "MeXalPwd", "");
    szTmp = fn.DeCryptPwd(szTmp);
    szToken = fn.CryptPwd(szTmp);

    // rilevo architettura java abbinabile (32 o 64bit)
    szTmp = System.getProperty("os.arch");
    // Only "x86" and "i386" count as 32-bit; any other os.arch value, such as "amd64", yields
    // x86_64.
    if (szTmp.equals("x86") == true || szTmp.equals("i386") == true) { // gestisco anche vecchia variabile
      ArchJvm = "x86_32";
    } else {
      ArchJvm = "x86_64";
    }

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(0);
    }

    // An install is refused when confinst.ini already records a nonzero InstallMxagentServer
    // value, and the process then ends with status 0 rather than reporting an error.
    if (partenza.szCommand.equals("installa")) {
      szTmp = PassIni.getIniString("confinst.ini", "Mxagent","InstallMxagentServer" , "0");
      if (!szTmp.equals("0")) {
        partenza.putlog("mxagentserver già installato.");
        if (partenza.szInterattivo.equals("si") && mf != null) {
         JOptionPane.showMessageDialog(null,"mxagentserver risulta già installato.", "", JOptionPane.INFORMATION_MESSAGE);
        }
        System.exit(0);
      }
    }

    // impostazione dimensione e posizione della frame
    if (mf != null) {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the frame from the screen size; on a 1920 by 1080 screen this gives x =
      // (1920-400)/2 = 760 and y = (1080-300)/2 = 390.
      mf.setBounds((screenSize.width - 400) / 2, (screenSize.height - 300) / 2, 400, 150);
      if (partenza.szOutput.equals("visibile") && mf != null) {
       mf.setVisible(true);
      }
    }

    // controllo se un'altra istanza del programma è già in esecuzione
    try {
      partenza.putlog("controllo one instance run...");
      // A second instance makes OneInstance.run throw; its message is logged and the process exits
      // with status 1 before any download starts.
      OneInstance.run();
    } catch (Exception ex) {
      partenza.putlog(ex.getMessage());
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(null,ex.getMessage(), "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      System.exit(1);
    }

    // Only an update in mode 1 asks the running server for its version, and an empty reply is
    // reported as error 110.
    if (partenza.szCommand.equals("aggiorna") && partenza.szMode.equals("1")) {
      szVersioneMexal = mioservizio.GetInfoFromServer(szPorta);
      if (szVersioneMexal.equals("")) {
        partenza.putlog("Errore: il server non risponde");
        mioservizio.Uscita(1, szPorta, "110", partenza.szMode, partenza.szCommand, "Errore: il server non risponde", "SI",szToken);
      } else {
        partenza.putlog("Versione mexal rilevata: " + szVersioneMexal);
      }
    }

    // setto la configurazione per l'agente
    DirDati = PassIni.getIniString("confinst.ini", "Installazione", "DirDati", "");
    partenza.putlog("Percorso DirDati =" + DirDati);
    if (DirDati.equals("")) {
      partenza.putlog("Errore: Percorso DirDati non valido:" + DirDati);
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(null,"Percorso DirDati non valido.\r\nInstallazione non conforme allo standard richiesto.", "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      mioservizio.Uscita(1, szPorta, "101", partenza.szMode, partenza.szCommand, "Percorso DirDati non valido:" + DirDati, "SI", szToken);

    }

    // For a DirDati of "/opt/dati" on Linux this gives "/opt/dati/temp" and "/opt/dati/conf".
    DirTemp = DirDati + Barra + "temp";
    DirConf = DirDati + Barra + "conf";

    // rilevo l'architettura del prodotto (condizionata dal parametro di installazione)
    szTmp = PassIni.getIniString("confinst.ini","Installazione","arch","x86_32");
    // An empty value is rejected with code 102; any other value not listed below falls back to
    // x86_32.
    if (szTmp.equals("")) {
      partenza.putlog("Errore: Architettura prodotto non valida:" + szTmp);
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(null,"Architettura prodotto non valida.\r\nInstallazione non conforme allo standard richiesto.", "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      mioservizio.Uscita(1, szPorta, "102", partenza.szMode, partenza.szCommand, "Architettura prodotto non valida:" + szTmp, "SI", szToken);
   }

    // Only the exact strings x86_32 and x86_64 are recognised, so a value such as "amd64" becomes
    // x86_32.
    if (szTmp.equals("x86_32")) {
      ArchProduct = "x86_32";
    } else if (szTmp.equals("x86_64")) {
     ArchProduct = "x86_64";
    } else {
      ArchProduct = "x86_32";
    }

    // rilevo se è richiesta una connessione protetta
    szTmp = PassIni.getIniString("confinst.ini", "Mxagent", "ConnessioneCriptata", "");
    if (szTmp.equals("1")) {
      bConnessioneCriptata = true;
    } else {
      bConnessioneCriptata = false;
    }

    // rilevo la versione di JRE java abbinabile
    szTmp = PassIni.getIniString("confinst.ini", "Mxagent", "InstallMxagentJre", "");
    if (szTmp.equals("")) {
      partenza.putlog("Error: Valore di InstallMxagentJre non valido:" + szTmp);
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(mf, "Valore di InstallMxagentJre non valido:" + szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      mioservizio.Uscita(1, szPorta, "103", partenza.szMode, partenza.szCommand, "Valore di InstallMxagentJre non valido:" + szTmp, "SI", szToken);
    }
    // info Jre da utilizzare nelle call successive
    szJvmDir = CURRENTDIR + Barra + "jre" + Barra + szTmp;

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(20);
    }

    // setto il repository per gli update di mxagent
    String szDnsRecord = "";
    // A non-empty HTTPRepo key takes precedence; otherwise the repository host comes from a DNS
    // SRV lookup.
    szTmp = PassIni.getIniString("confinst.ini", "Mxagent", "HTTPRepo", "");
    if (szTmp.equals("")) {
      // se non è stato specificato un repository, vado a prenderlo dal dns
      szTmp = PassIni.getIniString("confinst.ini", "Mxagent", "RecordDnsHTTPRepo", "");
      if (szTmp.equals("")) {
        // SRV record name used when RecordDnsHTTPRepo is empty.
        szDnsRecord = "_http._tcp.repo.example";
      } else {
        partenza.putlog("impostato un record dns forzato.");
        szDnsRecord = szTmp;
      }
      DNSLookup dnsl = new DNSLookup();
      // An empty result list is reported as error 104; otherwise the string form of the first
      // entry returned becomes the repository host.
      List results = dnsl.srvLookup(szDnsRecord);
      if (results.isEmpty()) {
        partenza.putlog("Nessuna entry trovata nel record DNS.\r\nImpossibile continuare.");
        if (partenza.szInterattivo.equals("si") && mf != null) {
          JOptionPane.showMessageDialog(mf, "Nessuna entry trovata nel record DNS.\r\nImpossibile continuare.", "Attenzione", JOptionPane.ERROR_MESSAGE);
        }
        mioservizio.Uscita(1, szPorta, "104", partenza.szMode, partenza.szCommand,"Nessuna entry trovata nel record DNS.", "SI", szToken);
      } else {
        HTTPRepo = results.get(0).toString();
      }
      // A first entry of "host" gives "host/mxagentserver/current", the same suffix that the
      // forced branch adds.
      HTTPRepo = HTTPRepo + "/mxagentserver" + "/current";
    } else {
      partenza.putlog("impostato un repository forzato.");
      HTTPRepo = szTmp + "/mxagentserver/current";
    }

    partenza.putlog("server repository =" + HTTPRepo);

    // determino la protezione della connessione al server di repository
    if (bConnessioneCriptata == true) {
      szUrlRepo = "https://" + HTTPRepo;
    } else {
      szUrlRepo = "http://" + HTTPRepo;
    }
    // componiamo l'url
    if (szSistemaOperativo.equals("linux") == true) {
      szUrlRepo = szUrlRepo + "/" + szSistemaOperativo + "/" + "x86_32";
    } else {
      szUrlRepo = szUrlRepo + "/" + szSistemaOperativo + "/" + "x86_32";
    }

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(40);
    }

    // creo la progress bar per il download di un file ed avviarsi
    if (partenza.szOutput.equals("visibile") && mf != null) {
      // The dialog exists only with visible output and a form; every later use of jp checks the
      // same condition, so jp stays null otherwise.
      jp = new JProgressDialog(mf, "mxagentinstaller");
      jp.show();
    }

    // rilevo il numero di versione del mxagentinstaller remoto
    url = null;
    miofile = null;
    try {
      // The version file is saved in the current directory under the same name, so the PassIni
      // call below reads it by that name.
      url = new URL(szUrlRepo + "/upd_vermxagentinstaller.ini");
      miofile = new File("upd_vermxagentinstaller.ini");
      partenza.putlog("download di " + url);
      if (partenza.szOutput.equals("visibile") && mf != null) {
        mioservizio.DownloadOneFile(url, miofile, jp.pbar, Proxy.NO_PROXY);
      } else {
        mioservizio.DownloadOneFile(url, miofile, null, Proxy.NO_PROXY);
      }
    } catch (Exception ex) {
        // errore nell'operazione di download
        szTmp = "Errore nel download di upd_vermxagentinstaller.ini.\r\nNessun aggiornamento effettuato.";
        if (partenza.szInterattivo.equals("si") && mf != null) {
          JOptionPane.showMessageDialog(mf, szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
        }
        partenza.putlog(szTmp);
        mioservizio.Uscita(1, szPorta, "105", partenza.szMode, partenza.szCommand, "Errore nel download di upd_vermxagentinstaller.ini", "SI", szToken);
    }

    if (partenza.szOutput.equals("visibile") && mf != null) {
      jp.dispose();
    }

    // A failed download is reported as 105; a downloaded file without the key is reported as 106,
    // and an empty value is what signals that case.
    szVersioneMxagentInstallerRemota = PassIni.getIniString("upd_vermxagentinstaller.ini", "Installazione","InstallMxagentInstaller", "");
    if (szVersioneMxagentInstallerRemota.equals("")) {
      // errore in lettura del file di versione scaricato
      szTmp = "Errore in lettura di upd_vermxagentinstaller.ini.\r\nNessun aggiornamento effettuato.";
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(mf, szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      partenza.putlog(szTmp);
      mioservizio.Uscita(1, szPorta, "106", partenza.szMode, partenza.szCommand, "Errore in lettura di upd_vermxagentinstaller.ini.", "SI", szToken);
    }

    // rilevo e confronto il numero di versione dell'mxagentinstaller locale
    szVersioneMxagentInstallerLocale = PassIni.getIniString("confinst.ini","Mxagent","InstallMxagentInstaller","0");
    if (partenza.szCommand.equals("aggiorna") == true) {
      // le versioni sono alfabetiche, quindi va usata la compareTo (>0 esce dall'operatore se remota maggiore di locale)
      partenza.putlog("versione mxagentinstaller remota = " + szVersioneMxagentInstallerRemota);
      partenza.putlog("versione mxagentinstaller locale = " + szVersioneMxagentInstallerLocale);
      // The comparison is by characters, not numbers. A remote "1.3" against a local "1.2" differs
      // at '3' versus '2' and is positive, so the download starts. With no recorded local version,
      // the default "0" sorts below any value that starts with a digit from 1 to 9.
      if (szVersioneMxagentInstallerRemota.compareTo(szVersioneMxagentInstallerLocale) > 0) {
        bScaricaMxagentInstaller = true;
      }
    }

    // in installazione o reinstallazione non serve controllare la versione di installer remoto
    if (partenza.szCommand.equals("installa") || partenza.szCommand.equals("reinstalla")) {
      // Install and reinstall always fetch the installer; any command other than these and
      // aggiorna never does.
      bScaricaMxagentInstaller = true;
    }

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(60);
    }

    // The zip is downloaded into the current directory and unpacked there, then the remote version
    // is written to confinst.ini so that the next update compares against it.
    if (bScaricaMxagentInstaller) {
      partenza.putlog("procedo con lo scarico di mxagentinstaller");

      // creo la progress bar per il download di un file ed avviarsi
      if (partenza.szOutput.equals("visibile") && mf != null) {
        jp = new JProgressDialog(mf, "mxagentinstaller");
        jp.show();
      }

      url = null;
      miofile = null;
      try {
            url = new URL(szUrlRepo + "/mxagentinstaller.zip");
            miofile = new File("mxagentinstaller.zip");
            partenza.putlog("download di " + url);
            if (partenza.szOutput.equals("visibile") && mf != null) {
              mioservizio.DownloadOneFile(url, miofile, jp.pbar, Proxy.NO_PROXY);
            } else {
              mioservizio.DownloadOneFile(url, miofile, null, Proxy.NO_PROXY);
            }
      } catch (Exception ex) {
          // errore nell'operazione di download
          szTmp = "Errore nel download del mxagentinstaller.\r\nNessun aggiornamento effettuato.";
          if (partenza.szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          partenza.putlog(szTmp);
          mioservizio.Uscita(1, szPorta, "107", partenza.szMode, partenza.szCommand, "Errore nel download del mxagentinstaller.zip", "SI", szToken);
      }

      if (partenza.szOutput.equals("visibile") && mf != null) {
        jp.dispose();
      }

      try {
        // apro la progress bar per l'operazione di unzip
        if (partenza.szOutput.equals("visibile") && mf != null) {
          // The dialog disposed after the download is shown again, and its bar is reused for the
          // unzip.
          jp.show();
        }
        if (partenza.szOutput.equals("visibile") && mf != null) {
          service.Unzip("mxagentinstaller.zip", ".", jp.pbar);
        } else {
          service.Unzip("mxagentinstaller.zip", ".", null);
        }
      } catch (IOException ex) {
        partenza.putlog(ex.getMessage());
        // errore nell'operazione di dezipping
        szTmp = "Errore nel dezippare mxagentinstaller.zip.\r\nNessun aggiornamento effettuato.";
        if (partenza.szInterattivo.equals("si") && mf != null) {
          JOptionPane.showMessageDialog(mf, szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
        }
        partenza.putlog(szTmp);
        // il programma deve terminare in maniera pilotata
        mioservizio.Uscita(1, szPorta, "108", partenza.szMode, partenza.szCommand, "Errore nel dezippare mxagentinstaller.zip.", "SI", szToken);
      }

      if (partenza.szOutput.equals("visibile") && mf != null) {
        jp.dispose();
      }

      // fine: scrivo il nuovo numero di versione sul file di configurazione
      PassIni.putIniString("confinst.ini","Mxagent","InstallMxagentInstaller",szVersioneMxagentInstallerRemota);
    }

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(80);
    }

    // lancio programma
    szRitorno = StartInstaller("0", szJvmDir, partenza.szCommand, partenza.szOutput, partenza.szInterattivo, partenza.szTimeout, partenza.szMode, mf);
    // StartInstaller returns "NO" on every shared-memory failure or timeout, and that result is
    // reported as error 109.
    if (szRitorno.equals("NO")) {
      // errore nell'operazione di lancio program
      szTmp = "Problemi nel lancio del programma mxagentinstaller.\r\nNessun aggiornamento effettuato.";
      if (partenza.szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(mf, szTmp, "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      partenza.putlog(szTmp);
      // il programma deve terminare in maniera pilotata
      mioservizio.Uscita(1, szPorta, "109", partenza.szMode, partenza.szCommand, "Problemi nel lancio del programma mxagentinstaller.", "SI", szToken);
    }

    if (mf != null) {
      mf.jProgressBarAvanzamento.setValue(100);
    }

    // The success message mentions the new installer version only when a download took place.
    szTmp = "Comando " + partenza.szCommand + " terminato con esito positivo.";
    if (bScaricaMxagentInstaller == true) {
      szTmp += "\r\n" + "mxagentinstaller aggiornato a " + szVersioneMxagentInstallerRemota;
    }
    partenza.putlog(szTmp);
  }



  /**
   * Returns "SI" only after the launched installer completes the handshake, and "NO" on any native
   * failure or on a one-minute wait with no reply. An interrupted sleep is logged and leaves the
   * initial "NO". Each native call returns a string whose first character is a status, where "0"
   * means success, followed by the payload.
   */
  public String StartInstaller(String szModalita
                             , String szJvmDir
                             , String szCommand
                             , String szOutput
                             , String szInterattivo
                             , String szTimeout
                             , String szMode
                             , mainform mf
                             ) {
    String szRitorno = "NO";
    String szTmp = "";
    service mioservizio = new service();
    String OSname = System.getProperty("os.name");

    try {
      // Creates the block holding "MXAGENTGO" plus the mode, for example "MXAGENTGO0" when called
      // from the constructor.
      szTmp = fn.ShaMemCreate(ShMemID, lSizeShMem, "MXAGENTGO" + szModalita);
      // On Linux a status of "2" from create leads to reclaiming the block: its handle is fetched,
      // it is freed through mxalnat.hidtmp, and it is created again; each of these steps must
      // return "0".
      if (szTmp.substring(0, 1).equals("2") && OSname.indexOf("Linux") >  - 1) {
        // leggo shared memory
        szTmp = fn.ShaMemGetHandle(ShMemID, lSizeShMem);
        if (szTmp.substring(0, 1).equals("0") == false) {
          partenza.putlog("Impossibile leggere shared memory.");
          if (szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, "Impossibile leggere shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          return "NO";
        }
        // libero shared memory
        szTmp = fn.ShaMemFree(mxalnat.hidtmp);
        if (szTmp.substring(0, 1).equals("0") == false) {
          partenza.putlog("Impossibile liberare shared memory.");
          if (szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, "Impossibile liberare shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          return "NO";
        }
        // rialloco shared memory
        szTmp = fn.ShaMemCreate(ShMemID, lSizeShMem, "MXAGENTGO" + szModalita);
        if (szTmp.substring(0, 1).equals("0") == false) {
          partenza.putlog("Impossibile creare shared memory.");
          if (szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, "Impossibile creare shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          return "NO";
        }
      } else {
        // On other systems, or with any other status, only "0" lets the launch go ahead.
        if (szTmp.substring(0, 1).equals("0") == false) {
          partenza.putlog("Impossibile creare shared memory.");
          if (szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, "Impossibile creare shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          return "NO";
        }
      }

      // lancio jar task
      mioservizio.LanciaJarInstaller(System.getProperty("os.name"), szJvmDir, szCommand, szOutput, szInterattivo, szTimeout, szMode);

      // mi metto in attesa che mxagent o mxagentinstaller scriva qualcosa su shared memory
      int iCiclo = 0;
      // Polls every 100 ms for the installer's "SONO QUI" reply, for up to 600 rounds, which is
      // about one minute.
      do {
        // Reads through mxalnat.hid; the status character is stripped before the payload is
        // compared.
        szTmp = fn.ShaMemGet(mxalnat.hid, ShMemID, lSizeShMem);
        if (szTmp.substring(0, 1).equals("0") == false) {
          partenza.putlog("Impossibile leggere shared memory.");
          if (szInterattivo.equals("si") && mf != null) {
            JOptionPane.showMessageDialog(mf, "Impossibile leggere shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
          }
          return "NO";
        }
        // controllo scrittura su shared memory
        if (szTmp.substring(1).equals("SONO QUI")) {
          // scrivo shared memory
          szTmp = fn.ShaMemSet(mxalnat.hid, ShMemID, lSizeShMem,"POSSO MORIRE");
          // After the "POSSO MORIRE" answer is written, the method waits up to another 600 polls
          // of 100 ms for "KILL_YOURSELF", then frees the block and returns "SI".
          if (szTmp.substring(0, 1).equals("0") == false) {
            partenza.putlog("Impossibile scrivere shared memory.");
            if (szInterattivo.equals("si") && mf != null) {
              JOptionPane.showMessageDialog(mf, "Impossibile scrivere shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
            }
            return "NO";
          }
          // un altro minuto per la risposta finale, poi il time out qui sotto
          for (iCiclo = 0; iCiclo < 600; iCiclo++) {
            szTmp = fn.ShaMemGet(mxalnat.hid, ShMemID, lSizeShMem);
            if (szTmp.substring(0, 1).equals("0") == false) {
              partenza.putlog("Impossibile leggere shared memory.");
              if (szInterattivo.equals("si") && mf != null) {
                JOptionPane.showMessageDialog(mf, "Impossibile leggere shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
              }
              return "NO";
            }
            // controllo scrittura su shared memory
            if (szTmp.substring(1).equals("KILL_YOURSELF")) {
              szTmp = fn.ShaMemFree(mxalnat.hid);
              if (szTmp.substring(0, 1).equals("0") == false) {
                partenza.putlog("Impossibile liberare shared memory.");
                if (szInterattivo.equals("si") && mf != null) {
                  JOptionPane.showMessageDialog(mf, "Impossibile liberare shared memory.", "Attenzione", JOptionPane.ERROR_MESSAGE);
                }
                return "NO";
              }
                szRitorno = "SI";
                return szRitorno;
            }
            Thread.sleep(100);
          }
        }
        // When the inner loop runs out, iCiclo leaves it at 600 and the increment below makes it
        // 601, so the outer loop ends and the timeout path follows instead of waiting again.
        Thread.sleep(100);
        partenza.putlog("attesa");
        // Counts the waiting rounds; with the 100 ms sleep, 600 rounds make up the one-minute
        // limit.
        iCiclo++;
      } while (iCiclo < 600); // un minuto
      // Reached only when neither reply arrived in time.
      partenza.putlog("Impossibile leggere shared memory.");
      if (szInterattivo.equals("si") && mf != null) {
        JOptionPane.showMessageDialog(mf, "Impossibile leggere shared memory. Time out", "Attenzione", JOptionPane.ERROR_MESSAGE);
      }
      return "NO";
    } catch (InterruptedException e) {
      partenza.putlog(e.getMessage());
    }
    // Reached only after an InterruptedException, and returns the initial "NO".
    return szRitorno;
  }

  
}
