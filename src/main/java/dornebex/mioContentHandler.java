/*
 * SAX handler that has an effect only in startElement. An "errore" element sets partenza.szRitorno
 * to "NO" and stores its titolo attribute in partenza.szStringaTornata. An "autenticazione"
 * element sets "OK" and stores its valore attribute in partenza.szAutenticazione. Results pass
 * only through these shared static fields, so they must be read after parsing ends and before
 * another parse overwrites them.
 */
package dornebex;

import java.io.IOException;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class mioContentHandler extends DefaultHandler {

  public mioContentHandler() {
  }

  public Object getContent(URLConnection con) throws IOException {
    throw new UnsupportedOperationException("Method getContent() not yet implemented.");
  }

  /**
   * <pre>
   * When a string of characters is encountered, so this method is
   * called along with the array of characters
   * and length of the character
   * </pre>
   * @param ch - Characters
   * @param start - Start offset
   * @param length - Length
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
  }


  /**
   * <pre>
   *   End of the document
   * </pre>
   */
  public void endDocument() throws SAXException {
  }


  public void print(String context, String text) {
  }


  /**
   * <pre>
   *  Start document
   * </pre>
   */
  public void startDocument() throws SAXException {
  }


  /**
   * <pre>
   *   Start element
   * </pre>
   * @param uri -
   * @param localName -
   * @param qName -
   * @param attributes -
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (qName.equals("errore")) {
        // setto variabili di ritorno dell'errore
        partenza.szRitorno = "NO";
        // If the attribute is absent, getIndex returns -1 and getValue(-1) returns null, so the
        // stored string becomes null.
        int i = attributes.getIndex("titolo");
        partenza.szStringaTornata = attributes.getValue(i);
      }

      // Both checks run for every element, so a document that holds both elements leaves the
      // status set by whichever came last.
      if (qName.equals("autenticazione")) {
        // setto variabili di ritorno nel caso di autenticazione dell'utente
        partenza.szRitorno = "OK";
        int i = attributes.getIndex("valore");
        partenza.szAutenticazione = attributes.getValue(i);
      }
  }


  public void endElement(String uri, String localName, String qName) throws SAXException {
  }


}
