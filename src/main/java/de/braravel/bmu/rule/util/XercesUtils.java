package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Creates DOM builders and parses XML. All parse methods here use the hardened builder.
 */
public class XercesUtils {
  private static final Log LOGGER = LogFactory.getLog(XercesUtils.class);

  private static final String KEY_ATTR_LIMIT = "jdk.xml.elementAttributeLimit";
  private static final String KEY_EL_DEPTH = "jdk.xml.maxElementDepth";
  private static final String KEY_PARSER_CONF = "org.apache.xerces.xni.parser.XMLParserConfiguration";

  static {
    // This static block runs once, when the class is first loaded, so the JDK XML limits are set
    // before any builder is created here. Values that are already set, for example on the command
    // line, are kept.
    String val = System.getProperty(KEY_ATTR_LIMIT);
    if (val == null) {
      System.setProperty(KEY_ATTR_LIMIT, "100");
      LOGGER.info("Setze Property '" + KEY_ATTR_LIMIT + "' = 100");
    } else {
      LOGGER.debug("Property '" + KEY_ATTR_LIMIT + "' ist = '" + val + "' gesetzt");
    }

    val = System.getProperty(KEY_EL_DEPTH);
    if (val == null) {
      System.setProperty(KEY_EL_DEPTH, "50");
      LOGGER.info("Setze Property '" + KEY_EL_DEPTH + "' = 50");
    } else {
      LOGGER.debug("Property '" + KEY_EL_DEPTH + "' ist = '" + val + "' gesetzt");
    }

    // A preset parser configuration property is only logged. It is neither cleared nor overridden.
    if (System.getProperty(KEY_PARSER_CONF) != null) {
      LOGGER.warn("Unerwarter Zustand: Property '" + KEY_PARSER_CONF + "' = '"
          + System.getProperty(KEY_PARSER_CONF) + "'");
    }
  } // static

  /**
   * An empty value means the parser version has not been looked up yet. It stays empty when the
   * package is not found, so the lookup is repeated on the next call. "n/a" records a package that
   * carries no version.
   */
  private static String XercesVersion = "";

  /**
   * Erzeugt einen DocumentBuilder, der gegen XXE gehärtet ist.
   * 
   * @return der DocumentBuilder
   * @throws BMUException
   */
  public static DocumentBuilder getHardendDocumentBuilder() throws BMUException {
    // Hardened means secure processing is on and any DOCTYPE makes parsing fail.
    return getDocumentBuilder0(true, null);
  } // getHardendDocumentBuilder

  /**
   * Erzeugt einen DocumentBuilder, der nicht vor Manipulationen geschützt ist.
   * 
   * @return
   * @throws BMUException
   */
  public static DocumentBuilder getDocumentBuilder() throws BMUException {
    LOGGER.warn("Ungehärteter DocumentBuilder wird instanziiert");
    return getDocumentBuilder0(false, null);
  } // getDocumentBuilder

  /**
   * Erzeugt einen DocumentBuilder, der gegen XXE gehärtet ist.
   * 
   * @param eh
   * @return
   * @throws BMUException
   */
  public static DocumentBuilder getHardendDocumentBuilder(ErrorHandler eh) throws BMUException {
    return getDocumentBuilder0(true, eh);
  } // getHardendDocumentBuilder

  /**
   * Erzeugt einen DocumentBuilder, der nicht vor Manipulationen geschützt ist.
   * 
   * @param eh
   * @return
   * @throws BMUException
   */
  public static DocumentBuilder getDocumentBuilder(ErrorHandler eh) throws BMUException {
    LOGGER.warn("Ungehärteter DocumentBuilder wird instanziiert");
    return getDocumentBuilder0(false, eh);
  } // getDocumentBuilder

  /**
   * Erzeugt ein neues Document
   * 
   * @return
   * @throws BMUException
   */
  public static Document newDocument() throws BMUException {
    // This builder is hardened, but hardening only affects parsing, not creating a new document.
    return getHardendDocumentBuilder().newDocument();
  } // newDocument

  /**
   * Parst einen XML document aus einer Datei
   * 
   * @param f
   * @return
   * @throws BMUException
   */
  public static Document parse(File f) throws BMUException {
    try {
      // Only a missing file is caught here, because parse errors already arrive as BMUException.
      return parse(new FileInputStream(f));
    } catch (FileNotFoundException e) {
      LOGGER.error("error parsing Document", e);
      throw new BMUException("error parsing Document", e);
    }
  } // parse

  /**
   * Parst einen XML document aus einem InputStream
   * 
   * @param is
   * @return
   * @throws BMUException
   */
  public static Document parse(InputStream is) throws BMUException {
    return parse(new InputSource(is));
  } // parse

  /**
   * Parst einen XML document aus einer SAX InputSource
   * 
   * @param is
   * @return
   * @throws BMUException
   */
  public static Document parse(InputSource is) throws BMUException {
    // Parse
    DocumentBuilder docBuilder = getHardendDocumentBuilder();
    try {
      return docBuilder.parse(is);
    } catch (SAXException | IOException e) {
      LOGGER.error("error parsing Document", e);
      throw new BMUException("error parsing Document", e);
    }
  } // parse

  /**
   * Parst einen XML document aus einem InputStream
   * 
   * @param is
   * @param eh
   * @return
   * @throws BMUException
   */
  public static Document parse(InputStream is, ErrorHandler eh) throws BMUException {
    return parse(new InputSource(is), eh);
  } // parse

  /**
   * Parst einen XML document aus einer SAX InputSource
   * 
   * @param is
   * @param eh
   * @return
   * @throws BMUException
   */
  public static Document parse(InputSource is, ErrorHandler eh) throws BMUException {
    // Parse
    DocumentBuilder docBuilder = getHardendDocumentBuilder(eh);
    try {
      return docBuilder.parse(is);
    } catch (SAXException | IOException e) {
      LOGGER.error("error parsing Document", e);
      throw new BMUException("error parsing Document", e);
    }
  } // parse

  /**
   * Erzeugt einen DocumentBuilder
   * 
   * @param hardened
   * @param eh
   * 
   * @return
   * @throws BMUException
   */
  private static DocumentBuilder getDocumentBuilder0(boolean hardened, ErrorHandler eh)
      throws BMUException {
    DocumentBuilder db = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(false);
    // Namespace awareness is needed for the NS lookups in XmlUtils, for example
    // getElementsByTagNameNS and getAttributeNodeNS.
    dbf.setNamespaceAware(true);
    try {
      // A factory that does not support one of these features throws ParserConfigurationException,
      // which is caught below and rethrown as BMUException. With DOCTYPE disallowed, any document
      // that declares one fails with SAXException.
      if (hardened) {
        // Schutz gegen XXE:
        // Einschalten der secure processing features im Parser:
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Disallow DTDs:
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      db = dbf.newDocumentBuilder();

      // Aktuell verwenden wir den org.apache Parser:
      if (!"org.apache.xerces.jaxp.DocumentBuilderImpl".equals(db.getClass().getName())) {
        LOGGER.warn(
            "Unerwarter Zustand: DocumentBuilder = '" + db.getClass().getName() + "'");
      } else {
        // Logging der Versionsdaten des Parsers:
        if ("".equals(XercesVersion)) {
          synchronized (XercesVersion) {
            // Die Version wird aus dem Package org.apache.xerces.impl ermittelt
            Package pack = db.getClass().getClassLoader().getDefinedPackage("org.apache.xerces.impl");
            if (pack == null) {
              LOGGER.warn("Unerwarter Zustand: Package nicht gefunden.");
            } else if (pack.getImplementationVersion() != null) {
              XercesVersion = pack.getImplementationVersion();
              if ("2.12.2".equals(XercesVersion)) {
                LOGGER.info("Xerces Version '" + XercesVersion + "'");
              } else {
                LOGGER.warn("Unerwartete Xerces Version '" + XercesVersion + "'");
              }
            } else {
              XercesVersion = "n/a";
            }
          } // synced
        }
      } // Ende Logging

      // Without a handler, the builder keeps its default error handling.
      if (eh != null) {
        db.setErrorHandler(eh);
      }

      return db;
    } catch (Exception ex) {
      LOGGER.fatal("error creating DocumentBuilder", ex);
      throw new BMUException("error creating DocumentBuilder", ex);
    }
  } // getDocumentBuilder0

  private static String exceptionToString(SAXException e) {
    String retVal = "";
    if (e instanceof SAXParseException) {
      SAXParseException e2 = (SAXParseException) e;
      retVal = e2.getMessage() + " (line " + Integer.toString(e2.getLineNumber()) + ", column "
          + Integer.toString(e2.getColumnNumber()) + ")";
    } else {
      retVal = e.getMessage();
    }

    return retVal;
  } // exceptionToString

  /**
   * Forwards every call to the wrapped builder. As a non-static inner class, it needs an
   * XercesUtils instance to be created.
   */
  class BMUDocumentBuilder extends DocumentBuilder {
    DocumentBuilder delegate;

    public BMUDocumentBuilder(DocumentBuilder delegate) {
      this.delegate = delegate;
    }

    @Override
    public Document parse(InputSource is) throws SAXException, IOException {
      return this.delegate.parse(is);
    }

    @Override
    public boolean isNamespaceAware() {
      return this.delegate.isNamespaceAware();
    }

    @Override
    public boolean isValidating() {
      return this.delegate.isValidating();
    }

    @Override
    public void setEntityResolver(EntityResolver er) {
      this.delegate.setEntityResolver(er);
    }

    @Override
    public void setErrorHandler(ErrorHandler eh) {
      this.delegate.setErrorHandler(eh);
    }

    @Override
    public Document newDocument() {
      return this.delegate.newDocument();
    }

    @Override
    public DOMImplementation getDOMImplementation() {
      return this.delegate.getDOMImplementation();
    }
  } // class BMUDocumentBuilder

} // class
