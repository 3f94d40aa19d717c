import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.util.CertUtils;
import de.braravel.bmu.rule.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The library's caller: reads a certificate, converts a PKCS12 store to JKS and walks, names and
 * writes back an XML document.
 *
 * java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java CERT STORE.p12 PASSWORD DOC.xml
 */
public class Example {

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: Example CERT STORE.p12 PASSWORD DOC.xml");
      System.exit(2);
    }
    // CertUtils asks for the provider "BC" by name
    Security.addProvider(new BouncyCastleProvider());
    try {
      X509Certificate cert;
      try (InputStream in = new FileInputStream(args[0])) {
        cert = CertUtils.getX509Certificate(in);
      }
      System.out.println("subject CN: " + CertUtils.getSubjectCN(cert));
      System.out.println("issuer CN:  " + CertUtils.getIssuerCN(cert));
      System.out.println("OCSP URL:   " + CertUtils.getOcspUrl(cert));

      File jks = new File(args[1].replaceFirst("\\.p12$", "") + ".jks");
      CertUtils.convertP12ToJks(jks, new File(args[1]), args[2].toCharArray());
      System.out.println("JKS written: " + jks.getPath());

      Document doc = XmlUtils.readFromFile(args[3]);
      printPaths(doc.getDocumentElement());
      XmlUtils.writeToFile(doc, args[3] + ".out.xml", "UTF-8");
      System.out.println("written: " + args[3] + ".out.xml");
    } catch (BMUException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  } // main

  private static void printPaths(Element elem) {
    for (Element e = elem; e != null; e = XmlUtils.getNextSiblingElement(e)) {
      System.out.println(XmlUtils.getFullXPath(e));
      Element child = XmlUtils.getFirstChildElement(e);
      if (child != null) {
        printPaths(child);
      }
    }
  } // printPaths
} // class
