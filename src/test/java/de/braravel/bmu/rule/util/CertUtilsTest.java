/*
 * Tests the certificate helpers against a two-certificate chain built once in setUp: a self-signed
 * CA and a leaf signed by it, whose authority-information-access extension lists a CA-issuers
 * entry before the OCSP entry. The tests only read the shared static certificates and keys and
 * never change them, so they can run in any order. The loading test checks that DER bytes, a
 * stream and Base64 text give equal certificates, and that empty or null input fails. The
 * conversion test writes a PKCS12 store into a temp directory, converts it, and reloads the JKS to
 * compare the key and the chain.
 */
package de.braravel.bmu.rule.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilsTest {

  /**
   * Used both when building the leaf's extension and as the expected result of getOcspUrl.
   */
  private static final String OCSP = "http://ocsp.example.test/check";
  private static KeyPair leafKeys;
  private static X509Certificate ca;
  private static X509Certificate leaf;

  @BeforeAll
  static void setUp() throws Exception {
    // The provider must be registered before any signing, because sign asks the converter for "BC"
    // by name. Adding it again when it is already installed does nothing.
    Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair caKeys = gen.generateKeyPair();
    leafKeys = gen.generateKeyPair();
    // Self-signed with serial 1: issuer and subject are the same name, and the CA's own private
    // key signs it.
    ca = sign(builder("O=Test,CN=Test CA", BigInteger.ONE, "O=Test,CN=Test CA", caKeys.getPublic()),
        caKeys.getPrivate());
    // The leaf has serial 2 and names the CA as issuer. At the sign call below it is signed with
    // the CA's private key, so the chain leaf then CA holds.
    X509v3CertificateBuilder builder =
        builder("O=Test,CN=Test CA", BigInteger.TWO, "O=Test,CN=leaf.example.test", leafKeys.getPublic());
    // The CA issuers entry comes first; the OCSP URL must still be found.
    builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
        new AccessDescription(AccessDescription.id_ad_caIssuers,
            new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.example.test/ca.crt")),
        new AccessDescription(AccessDescription.id_ad_ocsp,
            new GeneralName(GeneralName.uniformResourceIdentifier, OCSP)) }));
    leaf = sign(builder, caKeys.getPrivate());
  } // setUp

  /**
   * Validity runs from now to now plus 86400000 ms, which is 24 hours.
   */
  private static X509v3CertificateBuilder builder(String issuer, BigInteger serial, String subject, PublicKey key) {
    return new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, new Date(),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
  } // builder

  /**
   * Builds the to-be-signed certificate with a SHA256withRSA signer over the given key, then
   * converts it through the BC provider.
   */
  private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
    return new JcaX509CertificateConverter().setProvider("BC")
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
  } // sign

  @Test
  void loadsTheSameCertificateFromBytesStreamAndBase64() throws Exception {
    // The one DER encoding is fed to all three loaders, so each must give a certificate equal to
    // the leaf.
    byte[] der = leaf.getEncoded();
    assertEquals(leaf, CertUtils.getX509Certificate(der));
    assertEquals(leaf, CertUtils.getX509Certificate(new ByteArrayInputStream(der)));
    assertEquals(leaf, CertUtils.getX509CertificateFromBase64(Base64.getEncoder().encodeToString(der)));

    // Empty bytes, a null stream and empty Base64 are expected as IllegalArgumentException.
    // Non-empty bytes that are not a certificate are expected as CertificateException, not
    // BMUException.
    assertThrows(IllegalArgumentException.class, () -> CertUtils.getX509Certificate(new byte[0]));
    assertThrows(IllegalArgumentException.class, () -> CertUtils.getX509Certificate((InputStream) null));
    assertThrows(IllegalArgumentException.class, () -> CertUtils.getX509CertificateFromBase64(""));
    assertThrows(CertificateException.class, () -> CertUtils.getX509Certificate("no certificate".getBytes()));
  }

  @Test
  void readsSubjectAndIssuerCN() throws Exception {
    assertEquals("leaf.example.test", CertUtils.getSubjectCN(leaf));
    assertEquals("Test CA", CertUtils.getIssuerCN(leaf));

    // Self-signed with serial 10 and names with no CN attribute, so both getters must return null
    // rather than throw.
    X509Certificate cert = sign(builder("O=Test,OU=No CN", BigInteger.TEN, "O=Test,OU=No CN",
        leafKeys.getPublic()), leafKeys.getPrivate());
    assertNull(CertUtils.getSubjectCN(cert));
    assertNull(CertUtils.getIssuerCN(cert));
    assertThrows(IllegalArgumentException.class, () -> CertUtils.getSubjectCN(null));
  }

  @Test
  void findsTheOcspUrl() throws Exception {
    // This passes only if the lookup skips the CA-issuers entry that comes before the OCSP entry.
    assertEquals(OCSP, CertUtils.getOcspUrl(leaf));
  }

  @Test
  void convertsP12ToJks(@TempDir Path dir) throws Exception {
    // One password protects both the store and the key entry. The JKS is reloaded and its key read
    // with that same password.
    char[] pw = "secret".toCharArray();
    File p12File = dir.resolve("store.p12").toFile();
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // Loading with null stream and password creates an empty store in memory.
    p12.load(null, null);
    // The chain order is leaf then CA, and the assertArrayEquals below checks that this order
    // survives conversion.
    p12.setKeyEntry("leaf", leafKeys.getPrivate(), pw, new Certificate[] { leaf, ca });
    try (FileOutputStream out = new FileOutputStream(p12File)) {
      p12.store(out, pw);
    }
    File jksFile = dir.resolve("store.jks").toFile();

    // The target JKS file comes first and the source PKCS12 file second.
    CertUtils.convertP12ToJks(jksFile, p12File, pw);
    KeyStore jks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(jksFile)) {
      jks.load(in, pw);
    }
    assertEquals(leafKeys.getPrivate(), jks.getKey("leaf", pw));
    assertArrayEquals(new Certificate[] { leaf, ca }, jks.getCertificateChain("leaf"));

    // Both a wrong password and a missing source file must be reported as BMUException.
    assertThrows(BMUException.class, () -> CertUtils.convertP12ToJks(jksFile, p12File, "wrong".toCharArray()));
    assertThrows(BMUException.class,
        () -> CertUtils.convertP12ToJks(jksFile, dir.resolve("missing.p12").toFile(), pw));
  }
}
