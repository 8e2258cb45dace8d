/*
 * Feeds small XML answers to mioContentHandler through a standard SAX parser and checks the static
 * fields of partenza that it sets. An errore element gives NO and its titolo; an autenticazione
 * element gives OK and its valore.
 */
package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class mioContentHandlerTest {

    void analizza(String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), new mioContentHandler());
    }

    @Test
    void rispostaDiErroreEDiAutenticazione() throws Exception {
        analizza("<risposta><errore titolo=\"Utente sconosciuto\"/></risposta>");
        assertEquals("NO", partenza.szRitorno);
        assertEquals("Utente sconosciuto", partenza.szStringaTornata);

        analizza("<risposta><autenticazione valore=\"a1b2\"/></risposta>");
        assertEquals("OK", partenza.szRitorno);
        assertEquals("a1b2", partenza.szAutenticazione);
    }
}
