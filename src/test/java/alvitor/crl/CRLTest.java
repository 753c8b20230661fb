package alvitor.crl;

import static org.junit.jupiter.api.Assertions.*;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLTest {

	static KeyPair ca;
	static final Date THIS = new Date( 1700000000000L );
	static final Date NEXT = new Date( 1700086400000L );

	@BeforeAll
	static void key() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance( "RSA" );
		g.initialize( 1024 );
		ca = g.generateKeyPair();
	}

	static X509v2CRLBuilder builder()
	{
		X509v2CRLBuilder b = new X509v2CRLBuilder( new X500Name( "C=IT,O=Test,CN=CRL CA" ), THIS );
		b.setNextUpdate( NEXT );
		return b;
	}

	static X509CRL build( X509v2CRLBuilder b ) throws Exception
	{
		return new X509CRL( b.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( ca.getPrivate() ) ).getEncoded() );
	}

	static List<BigInteger> serials( X509CRL crl )
	{
		List<BigInteger> l = new ArrayList<>();
		for ( Enumeration e = crl.listCertificates(); e.hasMoreElements(); )
		{
			l.add( ( ( RevokedCertificate ) e.nextElement() ).getSerialNumber() );
		}
		return l;
	}

	// job 4: reasons 1, 1, 4 filtered by 1 give the two entries; issuer and dates are kept
	@Test
	void filtersByReason() throws Exception
	{
		X509v2CRLBuilder b = builder();
		b.addCRLEntry( BigInteger.valueOf( 1 ), THIS, CRLReason.keyCompromise );
		b.addCRLEntry( BigInteger.valueOf( 2 ), THIS, CRLReason.keyCompromise );
		b.addCRLEntry( BigInteger.valueOf( 3 ), THIS, CRLReason.superseded );
		X509CRL crl = build( b );

		X509CRL filtered = new CRL().getCRLReason( crl, CRL.KEY_COMPROMISE );
		assertEquals( List.of( BigInteger.valueOf( 1 ), BigInteger.valueOf( 2 ) ), serials( filtered ) );
		assertEquals( crl.getIssuerDN(), filtered.getIssuerDN() );
		assertEquals( THIS, filtered.getThisUpdate() );
		assertEquals( NEXT, filtered.getNextUpdate() );
		assertEquals( crl.getSignatureAlgorithm(), filtered.getSignatureAlgorithm() );
		assertEquals( List.of( BigInteger.valueOf( 3 ) ), serials( new CRL().getCRLReason( crl, CRL.SUPERSEDED ) ) );
		assertEquals( List.of(), serials( new CRL().getCRLReason( crl, CRL.CA_COMPROMISE ) ) );
	}

	// entries without a reason code (RFC 5280: unspecified) or with another extension first (CRL.java:71)
	@Test
	void findsReasonByOid() throws Exception
	{
		X509v2CRLBuilder b = builder();
		b.addCRLEntry( BigInteger.valueOf( 5 ), THIS, null );
		ExtensionsGenerator g = new ExtensionsGenerator();
		g.addExtension( Extension.invalidityDate, false, new ASN1GeneralizedTime( THIS ) );
		g.addExtension( Extension.reasonCode, false, CRLReason.lookup( CRLReason.cACompromise ) );
		b.addCRLEntry( BigInteger.valueOf( 6 ), THIS, g.generate() );
		X509CRL crl = build( b );

		assertEquals( List.of( BigInteger.valueOf( 6 ) ), serials( new CRL().getCRLReason( crl, CRL.CA_COMPROMISE ) ) );
		assertEquals( List.of( BigInteger.valueOf( 5 ) ), serials( new CRL().getCRLReason( crl, CRL.OTHER ) ) );
	}
}
