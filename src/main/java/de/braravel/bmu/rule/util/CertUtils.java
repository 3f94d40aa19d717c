package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Static helpers that turn encoded certificate data into X509Certificate objects, read the CN of
 * the subject or issuer, find the OCSP address and convert a PKCS12 store into a JKS store.
 */
public final class CertUtils {
  
  private static final Log LOGGER = LogFactory.getLog(CertUtils.class);

  /**
   * hide
   */
  private CertUtils() {
    ;
  }
  
  /**
   * get a certificate object from the certificate byte data
   * 
   * @param certData
   *          the byte array with the certificate data
   *          
   * @return an X509 certificate object
   * 
   * @throws CertificateException
   * @throws NoSuchProviderException
   */
  public static X509Certificate getX509Certificate(byte[] certData) throws CertificateException, NoSuchProviderException {
    // Empty input is rejected here with IllegalArgumentException rather than being passed on to
    // the certificate factory.
    if (certData == null || certData.length == 0) {
      throw new IllegalArgumentException("certData must not be null or empty"); //$NON-NLS-1$
    }
    
    return getX509Certificate(new ByteArrayInputStream(certData));
  } // getX509Certificate
  
  /**
   * get a certificate object from a stream with certificate data
   * 
   * @param inStream stream providing the Cert data
   * 
   * @return an X509Certificate object representing the cert data from the stream 
   * 
   * @throws CertificateException in case of an error
   * @throws NoSuchProviderException in case of an error
   */
  public static X509Certificate getX509Certificate(InputStream inStream) throws CertificateException, NoSuchProviderException {
    if (inStream == null) {
      throw new IllegalArgumentException("inStream must not be null"); //$NON-NLS-1$
    }
    
    X509Certificate x509Cert = null;
    
    // The "BC" provider is requested by name, so NoSuchProviderException is thrown unless that
    // provider is registered. Only the first certificate in the stream is read.
    Certificate cert = CertificateFactory.getInstance("X.509","BC").generateCertificate(inStream); //$NON-NLS-1$ //$NON-NLS-2$
    // A certificate that is not X.509 is only logged, and null is returned, so callers must check
    // the result for null.
    if (cert instanceof X509Certificate) {
      x509Cert = (X509Certificate) cert;
    } else {
      LOGGER.warn("Certificate is not of type 'X509Certificate'."); //$NON-NLS-1$
    }
    
    return x509Cert;
  } // getX509Certificate

  /**
   * get a certificate object from a base64 encoded String containing the certificate data
   * 
   * @param certBase64 the base64 encoded String containing the certificate data
   * 
   * @return an X509Certificate object representing the cert data from the stream  
   * 
   * @throws CertificateException in case of an error
   * @throws NoSuchProviderException in case of an error
   */
  public static X509Certificate getX509CertificateFromBase64(String certBase64) throws CertificateException, NoSuchProviderException {
    if (certBase64 == null || certBase64.equals("")) { //$NON-NLS-1$
      throw new IllegalArgumentException("certBase64 must not be null or empty"); //$NON-NLS-1$
    }
    
    // A string that holds no Base64 characters decodes to an empty array, which the byte-array
    // overload then rejects with IllegalArgumentException.
    byte[] certDataBytes = Base64.decodeBase64(certBase64);
    return getX509Certificate(certDataBytes);
  } // getX509CertificateFromBase64
  
  /**
   * get the CN (CommonName) from the given X.500 principal
   * 
   * @param x500Principal the {@link X500Principal}
   * 
   * @return the CN, or null if it cannot be determined
   */
  private static String getCN(X500Principal x500Principal) {
    String cn = null;

    // Both formats are built up front so that RFC2253 can serve as the fallback when the RFC1779
    // form fails to parse or yields no CN.
    String nameRFC1779 = x500Principal.getName(X500Principal.RFC1779);
    String nameRFC2253 = x500Principal.getName(X500Principal.RFC2253);
    LOGGER.debug("RFC1779 formatted distinguished name: " + nameRFC1779); //$NON-NLS-1$
    LOGGER.debug("RFC2253 formatted distinguished name: " + nameRFC2253); //$NON-NLS-1$
    
    X500Name x500Name = null;
    try {
      LOGGER.debug("trying RFC1779 formatted distinguished name"); //$NON-NLS-1$
      x500Name = new X500Name(nameRFC1779);
    } catch (Exception e) {
      LOGGER.debug("Error initializing X500Name with RFC1779 formatted name", e); //$NON-NLS-1$
    }

    // The fallback is taken both when the first parse threw and when it gave a name without any CN
    // attribute.
    if (x500Name == null || x500Name.getRDNs(BCStyle.CN).length == 0) {
      // second try: using the name in the format RFC2253
      try {
        LOGGER.debug("trying RFC2253 formatted distinguished name"); //$NON-NLS-1$
        x500Name = new X500Name(nameRFC2253);
      } catch (Exception e1) {
        LOGGER.error("Error initializing X500Name with RFC2253 formatted name", e1); //$NON-NLS-1$
        return null;
      }
    }
    
    // The name may still lack a CN after the fallback, and then null is returned instead of
    // throwing.
    RDN[] rdn = x500Name.getRDNs(BCStyle.CN);
    if (rdn.length == 0) {
      LOGGER.error("No CN found in X.500 distinguished name"); //$NON-NLS-1$
      return null;
    }
    // With several CN attributes, only the first RDN is used, and within a multi-valued RDN only
    // its first entry.
    cn = rdn[0].getFirst().getValue().toString();
    LOGGER.debug("CN=" + cn); //$NON-NLS-1$

    return cn;
  }

  /**
   * get the CN (CommonName) from the subject of the certificate
   * 
   * @param x509Cert the certificate
   * 
   * @return the CN of the subject, or null if it cannot be determined
   * 
   * @throws BMUException
   */
  public static String getSubjectCN(X509Certificate x509Cert) throws BMUException {
    // A null certificate throws, but a certificate whose subject has no usable CN gives null.
    if (x509Cert == null) {
      throw new IllegalArgumentException("x509Cert must not be null or empty"); //$NON-NLS-1$
    }

    X500Principal x500Principal = x509Cert.getSubjectX500Principal();
    String cn = getCN(x500Principal);
    LOGGER.debug("<getSubjectCN> cn=" + cn);  //$NON-NLS-1$
    return cn;
  }
  
  /**
   * get the CN (CommonName) from the issuer of the certificate
   * 
   * @param x509Cert the certificate
   * 
   * @return the CN of the issuer, or null if it cannot be determined
   * 
   * @throws BMUException
   */
  public static String getIssuerCN(X509Certificate x509Cert) throws BMUException {
    // A null certificate throws, but a certificate whose issuer has no usable CN gives null.
    if (x509Cert == null) {
      throw new IllegalArgumentException("x509Cert must not be null or empty"); //$NON-NLS-1$
    }

    X500Principal x500Principal = x509Cert.getIssuerX500Principal();
    String cn = getCN(x500Principal);
    LOGGER.debug("<getIssuerCN> cn=" + cn); //$NON-NLS-1$
    return cn;
  } 
  
  /**
   * Ermittelt die OCSP URL aus einem Zertifikat.
   *
   * @param certificate
   * @return OCSP URL
   * @throws Exception
   */
  public static String getOcspUrl(X509Certificate certificate) throws Exception {
    byte[] octetBytes = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
    DLSequence dlSequence = null;
    ASN1Encodable asn1Encodable = null;

    try {
      // getExtensionValue returns the extension wrapped in an OCTET STRING, and
      // parseExtensionValue removes that wrapper. The result is expected to be the SEQUENCE of
      // AccessDescription entries.
      ASN1Primitive fromExtensionValue = JcaX509ExtensionUtils.parseExtensionValue(octetBytes);

      if (!(fromExtensionValue instanceof DLSequence)) {
        return null;
      }

      dlSequence = (DLSequence) fromExtensionValue;
      // Only the first inner sequence with the OCSP access method is examined.
      for (int i = 0; i < dlSequence.size(); i++) {
        asn1Encodable = dlSequence.getObjectAt(i);

        if (asn1Encodable instanceof DLSequence
            && AccessDescription.id_ad_ocsp.equals(((DLSequence) asn1Encodable).getObjectAt(0))) {
          break;
        }
        asn1Encodable = null;
      }
      if (!(asn1Encodable instanceof DLSequence)) {
        return null;
      }

      dlSequence = (DLSequence) asn1Encodable;
      // Within that AccessDescription, the first tagged object is taken as the accessLocation
      // GeneralName.
      for (int i = 0; i < dlSequence.size(); i++) {
        asn1Encodable = dlSequence.getObjectAt(i);

        if (asn1Encodable instanceof DERTaggedObject) {
          break;
        }
      }
      if (!(asn1Encodable instanceof DERTaggedObject)) {
        return null;
      }
      DERTaggedObject derTaggedObject = (DERTaggedObject) asn1Encodable;

      byte[] encoded = derTaggedObject.getEncoded();
      if (derTaggedObject.getTagNo() == GeneralName.uniformResourceIdentifier) {
        // Tag 6 ist URI.
        int len = encoded[1];
        return new String(encoded, 2, len);
      }

    } catch (IOException e) {
      // An I/O error during parsing ends in null, the same result as a missing or unrecognised
      // structure.
      e.printStackTrace();
    }
    return null;
  } // getOcspUrl
  
  /**
   * Only key entries are copied, each with its key and chain under the same alias. The one
   * password opens the source store, protects each key and protects the target store. Any failure
   * is logged and rethrown as BMUException.
   */
  public static void convertP12ToJks(File jksFile, File p12File, char[] pw) throws BMUException {
    try {
      KeyStore p12 = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(p12File)) {
        p12.load(in, pw);
      }
      
      KeyStore jks = KeyStore.getInstance("JKS");
      // Loading with null initialises an empty store, and setKeyEntry requires an initialised
      // store.
      jks.load(null, null);
      
      for (String alias : Collections.list(p12.aliases())) {
        if (p12.isKeyEntry(alias)) {
          Key key = p12.getKey(alias, pw);
          Certificate[] chain = p12.getCertificateChain(alias);
          jks.setKeyEntry(alias, key, pw, chain);
          //wenn zertifikat nicht in der chain, ggf. einzeln prüfen...
        }
      }
      
      FileOutputStream out = new FileOutputStream(jksFile);
      jks.store(out, pw);
      out.close();
    } catch (Exception e) {
      LOGGER.error("Fehler beim Umwandeln des KeyStore " + jksFile.getAbsolutePath(), e);
      throw new BMUException("Fehler beim Umwandeln des KeyStore " + jksFile.getAbsolutePath(), e);
    }
  }
}
