/*
 * Stand-in for the local server mxserver, which can't be had here; run as
 * `java stubs/MxServer.java PORT VERSION`. On localhost:PORT, a connection that sends nothing
 * within half a second gets a four-line banner whose second line is "Version: vVERSION"; an HTTP
 * GET /notify?token=..&cod=..&descr=.. is answered 200 and printed on standard output.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class MxServer {

    public static void main(String[] args) throws Exception {
        int porta = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        System.out.println("mxserver in ascolto sulla porta " + porta);
        while (true) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(500);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                String riga;
                try {
                    riga = in.readLine();
                } catch (SocketTimeoutException e) {
                    riga = null;
                }
                if (riga == null) {
                    out.write(("mxserver\r\nVersion: v" + args[1] + "\r\nPort: " + porta + "\r\nOK\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                String intestazione;
                while ((intestazione = in.readLine()) != null && !intestazione.isEmpty()) {
                    // intestazioni della richiesta
                }
                String[] parti = riga.split(" ");
                String stato = "404 Not Found";
                if (parti.length > 1 && parti[1].startsWith("/notify?")) {
                    StringBuilder notifica = new StringBuilder("notify");
                    for (String p : parti[1].substring(8).split("&")) {
                        String[] kv = p.split("=", 2);
                        notifica.append(' ').append(kv[0]).append('=')
                                .append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    }
                    System.out.println(notifica);
                    stato = "200 OK";
                }
                out.write(("HTTP/1.0 " + stato + "\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nOK")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.println("connessione interrotta: " + e);
            }
        }
    }
}
