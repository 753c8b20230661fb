/*
 * Checks Util's helpers for RSA keys and X.509 certificates. newKeyPair makes a key pair from a
 * public exponent and a size, and newCertificateChain makes either a self-signed chain or a
 * certificate issued under an existing chain. createCertificate signs a certificate with given
 * extensions, and the remaining helpers put a chain in leaf-first order, convert JDK certificates
 * to IAIK ones and unite two arrays. One CA key pair, one end-entity key pair and the CA's
 * one-element chain are built before all tests and shared. Certificates are also parsed by the
 * JDK's CertificateFactory, which checks their encoding apart from IAIK.
 */
package alvitor.util;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.CTException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilTest {

	/**
	 * BigInteger.toByteArray gives the big-endian bytes 0x01 0x00 0x01 for 65537, the form
	 * newKeyPair takes.
	 */
	static final byte[] F4 = BigInteger.valueOf( 65537 ).toByteArray();

	static KeyPair caKeys, eeKeys;
	static X509Certificate[] caChain;

	/**
	 * Every name here has the same country and organization and differs only in the common name,
	 * so two calls with one CN give equal names.
	 */
	static Name name( String cn )
	{
		Name n = new Name();
		n.addRDN( ObjectID.country, "IT" );
		n.addRDN( ObjectID.organization, "Test" );
		n.addRDN( ObjectID.commonName, cn );
		return n;
	}

	@BeforeAll
	static void keys()
	{
		caKeys = Util.newKeyPair( F4, 1024 );
		eeKeys = Util.newKeyPair( F4, 1024 );
		// The two-argument form signs with the pair's own key, giving a one-element, self-signed
		// chain.
		caChain = Util.newCertificateChain( caKeys, name( "CA" ) );
	}

	// a self-signed certificate, one issued under it, extensions carried into the certificate
	@Test
	void makesCertificatesAndChains() throws Exception
	{
		assertEquals( 1, caChain.length );
		caChain[ 0 ].verify( caKeys.getPublic() );
		assertEquals( name( "CA" ), caChain[ 0 ].getSubjectDN() );

		// The issuing form puts the new certificate in front of the issuer's chain and keeps the
		// issuer's element itself, as assertSame checks.
		X509Certificate[] chain = Util.newCertificateChain( eeKeys.getPublic(), name( "EE" ), caKeys.getPrivate(), caChain );
		assertEquals( 2, chain.length );
		assertSame( caChain[ 0 ], chain[ 1 ] );
		chain[ 0 ].verify( caKeys.getPublic() );
		assertEquals( name( "CA" ), chain[ 0 ].getIssuerDN() );
		// The certificate is signed by the CA, so the EE's own key cannot verify it.
		assertThrows( SignatureException.class, () -> chain[ 0 ].verify( eeKeys.getPublic() ) );

		X509Extensions ext = new X509Extensions();
		ext.addExtension( new BasicConstraints( true, 0 ) );
		GeneralNames alt = new GeneralNames();
		alt.addName( new GeneralName( GeneralName.rfc822Name, "ee@example.org" ) );
		ext.addExtension( new SubjectAltName( alt ) );
		// Arguments: subject, subject key, issuer, issuer key, serial 42, signature algorithm, a
		// validity of 2 months as the check below shows, and the extensions.
		X509Certificate cert = Util.createCertificate( name( "EE" ), eeKeys.getPublic(), name( "CA" ), caKeys.getPrivate(),
				BigInteger.valueOf( 42 ), AlgorithmID.sha1WithRSAEncryption, 2, ext );

		// read back by the JDK: a real, verifiable X.509 v3 certificate with the extensions
		java.security.cert.X509Certificate jdk = ( java.security.cert.X509Certificate ) CertificateFactory
				.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( cert.getEncoded() ) );
		jdk.verify( caKeys.getPublic() );
		// For a CA with path length 0 the JDK returns 0; for a non-CA it would return -1.
		assertEquals( 0, jdk.getBasicConstraints() );
		// The JDK lists each alternative name as a type and value pair, with type 1 for a mail
		// address.
		assertEquals( List.of( List.of( 1, "ee@example.org" ) ), List.copyOf( jdk.getSubjectAlternativeNames() ) );
		assertEquals( BigInteger.valueOf( 42 ), jdk.getSerialNumber() );
		assertEquals( "SHA1withRSA", jdk.getSigAlgName() );
		// The difference in milliseconds divided by a day's 86,400,000 gives whole days; two
		// calendar months run from 59 days (February and March in a common year) to 62 (July and
		// August), hence the range.
		long months = ( jdk.getNotAfter().getTime() - jdk.getNotBefore().getTime() ) / ( 24L * 3600 * 1000 );
		assertTrue( months >= 59 && months <= 62, "validity of 2 months, was " + months + " days" );
	}

	// order [CA, EE] into [EE, CA]; convert JDK certificates; union without duplicates
	@Test
	void ordersConvertsAndUnitesChains() throws Exception
	{
		X509Certificate[] chain = Util.newCertificateChain( eeKeys.getPublic(), name( "EE" ), caKeys.getPrivate(), caChain );
		// The CA-first array comes back in leaf-first order.
		X509Certificate[] sorted = Util.sortCertificateChain( new X509Certificate[] { chain[ 1 ], chain[ 0 ] } );
		assertArrayEquals( chain, sorted );

		CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
		Certificate[] jdk = {
				cf.generateCertificate( new ByteArrayInputStream( chain[ 0 ].getEncoded() ) ),
				cf.generateCertificate( new ByteArrayInputStream( chain[ 1 ].getEncoded() ) ) };
		X509Certificate[] converted = Util.convertCertificates( jdk );
		assertArrayEquals( chain, converted );
		assertEquals( name( "EE" ), converted[ 0 ].getSubjectDN() );
		// A null array gives null.
		assertNull( Util.convertCertificates( null ) );

		// The null slot is dropped and certificates equal to ones already present are not
		// repeated, so the union is the two-element chain, EE then CA.
		X509Certificate[] union = Util.addCertsTo( new X509Certificate[] { chain[ 0 ], null },
				new X509Certificate[] { converted[ 1 ], converted[ 0 ], chain[ 1 ] } );
		assertArrayEquals( chain, union );
	}

	// error paths of the ordering: a gap and two leaves give CTException (not a runtime exception from the decoder)
	@Test
	void refusesBrokenChains()
	{
		X509Certificate[] ee1 = Util.newCertificateChain( eeKeys.getPublic(), name( "EE1" ), caKeys.getPrivate(), caChain );
		X509Certificate[] ee2 = Util.newCertificateChain( eeKeys.getPublic(), name( "EE2" ), caKeys.getPrivate(), caChain );
		// A self-signed root made from the EE key, unrelated to the CA, so nothing links ee1's
		// certificate to it.
		X509Certificate otherRoot = Util.newCertificateChain( eeKeys, name( "Other root" ) )[ 0 ];

		// A chain with a missing link and one with two leaves under the same CA both throw
		// CTException.
		assertThrows( CTException.class, () -> Util.sortCertificateChain( new X509Certificate[] { ee1[ 0 ], otherRoot } ) );
		assertThrows( CTException.class,
				() -> Util.sortCertificateChain( new X509Certificate[] { ee1[ 0 ], caChain[ 0 ], ee2[ 0 ] } ) );
	}

	// an RSA key pair from the public exponent, 1024 bits, that signs and verifies
	@Test
	void makesRsaKeyPairsFromExponent() throws Exception
	{
		// 1024 is the modulus size in bits, which the public key reports back.
		KeyPair kp = Util.newKeyPair( F4, 1024 );
		RSAPublicKey pub = ( RSAPublicKey ) kp.getPublic();
		assertEquals( 1024, pub.getModulus().bitLength() );
		assertEquals( BigInteger.valueOf( 65537 ), pub.getPublicExponent() );

		Signature s = Signature.getInstance( "SHA1withRSA" );
		s.initSign( kp.getPrivate() );
		s.update( new byte[] { 1, 2, 3 } );
		byte[] sig = s.sign();
		s.initVerify( kp.getPublic() );
		s.update( new byte[] { 1, 2, 3 } );
		assertTrue( s.verify( sig ) );
	}
}
