/*
 * Resolves an SRV name into an ordered list of host:port strings. It asks JNDI for the SRV
 * attribute only, splits each record into its four fields, sorts on the first field and rebuilds
 * each entry from the last two.
 */
package dornebex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * SRV look-up through the JDK's JNDI DNS provider. No provider URL is set here, so the standard
 * property java.naming.provider.url may point it at a given DNS server.
 */
public class DNSLookup {

    /**
     * Returns the records as "target:port", lowest priority first; an empty list when there is
     * none or the look-up fails.
     */
    public List srvLookup(String szNome) {
        ArrayList lista = new ArrayList();
        Hashtable env = new Hashtable();
        // The DNS context factory is chosen by class name, and the environment is built anew on
        // every call, so look-ups share no state.
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            InitialDirContext ctx = new InitialDirContext(env);
            Attribute attr = ctx.getAttributes(szNome, new String[] {"SRV"}).get("SRV");
            if (attr != null) {
                ArrayList records = new ArrayList();
                NamingEnumeration en = attr.getAll();
                while (en.hasMore()) {
                    // "priorita peso porta target."
                    records.add(en.next().toString().trim().split("\\s+"));
                }
                // Sorts on priority alone; List.sort is stable, so records of equal priority keep
                // the order DNS returned them in, and weight plays no part.
                records.sort((a, b) -> Integer.parseInt(((String[]) a)[0]) - Integer.parseInt(((String[]) b)[0]));
                for (Object o : records) {
                    String[] r = (String[]) o;
                    // Drops the trailing dot of the absolute target, so the record "10 0 8080
                    // host." becomes "host:8080".
                    String szTarget = r[3].endsWith(".") ? r[3].substring(0, r[3].length() - 1) : r[3];
                    lista.add(szTarget + ":" + r[2]);
                }
            }
            ctx.close();
        } catch (Exception ex) {
            // Any failure, including a record too short for r[3] or a non-numeric priority, is
            // only logged, and the entries added before it are still returned.
            partenza.putlog("Errore nella ricerca del record DNS " + szNome + ": " + ex.getMessage());
        }
        return lista;
    }
}
