/*
 * Checks that XercesUtils.parse builds namespace-aware DOMs from a file, a stream and an
 * InputSource. It also checks that parse refuses a document with a DOCTYPE, while the plain
 * builder from getDocumentBuilder expands the same external entity. The second test writes a file
 * into a temp directory and references it by file URI, so the difference shows in the element's
 * text.
 */
package de.braravel.bmu.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class XercesUtilsTest {

  /**
   * The root is prefixed, so namespace awareness can be seen: a parser that is not namespace-aware
   * gives DOM Level 1 nodes whose getLocalName is null.
   */
  private static final String XML = "<p:root xmlns:p='urn:p'><p:child/></p:root>";

  private static void assertNamespaced(Document doc) {
    assertEquals("urn:p", doc.getDocumentElement().getNamespaceURI());
    assertEquals("root", doc.getDocumentElement().getLocalName());
  } // assertNamespaced

  @Test
  void parsesNamespaceAwareFromFileStreamAndSource(@TempDir Path dir) throws Exception {
    File f = Files.writeString(dir.resolve("doc.xml"), XML).toFile();
    assertNamespaced(XercesUtils.parse(f));
    assertNamespaced(XercesUtils.parse(new ByteArrayInputStream(XML.getBytes())));
    assertNamespaced(XercesUtils.parse(new InputSource(new StringReader(XML))));
  }

  @Test
  void hardenedParseRejectsDoctypeThatTheUnhardenedBuilderResolves(@TempDir Path dir) throws Exception {
    Path secret = Files.writeString(dir.resolve("secret.txt"), "secret");
    String xxe = "<!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toUri() + "'>]><r>&e;</r>";

    assertThrows(BMUException.class, () -> XercesUtils.parse(new ByteArrayInputStream(xxe.getBytes())));
    List<SAXParseException> fatal = new ArrayList<>();
    // Records fatal errors so the test can check that the reason mentions DOCTYPE. The parse call
    // with this handler must still throw BMUException.
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void fatalError(SAXParseException e) {
        fatal.add(e);
      }
    };
    InputStream in = new ByteArrayInputStream(xxe.getBytes());
    assertThrows(BMUException.class, () -> XercesUtils.parse(in, handler));
    assertTrue(fatal.get(0).getMessage().contains("DOCTYPE"), fatal.get(0).getMessage());

    // Only this builder resolves the entity, so the root's text equals the file's content.
    Document doc = XercesUtils.getDocumentBuilder().parse(new InputSource(new StringReader(xxe)));
    assertEquals("secret", doc.getDocumentElement().getTextContent());
  }
}
