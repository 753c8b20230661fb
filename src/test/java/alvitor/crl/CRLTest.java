/*
 * Checks that CRL.getCRLReason keeps only the entries with one revocation reason. Each input CRL
 * is built with the run's shared test CA, and results are read back as ordered serial lists.
 * Entries come from TestPki.Revoked, where reason 0 leaves out the reason code and a non-null date
 * adds an invalidity date ahead of it.
 */
package alvitor.crl;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import alvitor.TestPki.Revoked;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.jupiter.api.Test;

class CRLTest {

	/**
	 * Signed with the shared CA's private key; the next update lies one day ahead, so it is set
	 * and can be compared on the filtered CRL.
	 */
	static X509CRL crl( Revoked... entries ) throws Exception
	{
		TestPki p = TestPki.pki();
		return TestPki.crl( p.ca, p.caKeys.getPrivate(), new Date( System.currentTimeMillis() + TestPki.DAY ), entries );
	}

	/**
	 * Keeps the enumeration order, so list equality also checks that filtering preserves the entry
	 * order, such as 1 before 2.
	 */
	static List<BigInteger> serials( X509CRL crl )
	{
		List<BigInteger> l = new ArrayList<>();
		for ( Enumeration e = crl.listCertificates(); e.hasMoreElements(); )
		{
			l.add( ( ( RevokedCertificate ) e.nextElement() ).getSerialNumber() );
		}
		return l;
	}

	// reasons 1, 1, 4 filtered by 1 give the two entries; issuer and dates are kept
	@Test
	void filtersByReason() throws Exception
	{
		X509CRL crl = crl( new Revoked( BigInteger.valueOf( 1 ), CRLReason.keyCompromise, null ),
				new Revoked( BigInteger.valueOf( 2 ), CRLReason.keyCompromise, null ),
				new Revoked( BigInteger.valueOf( 3 ), CRLReason.superseded, null ) );

		X509CRL filtered = new CRL().getCRLReason( crl, CRL.KEY_COMPROMISE );
		assertEquals( List.of( BigInteger.valueOf( 1 ), BigInteger.valueOf( 2 ) ), serials( filtered ) );
		assertEquals( crl.getIssuerDN(), filtered.getIssuerDN() );
		assertEquals( crl.getThisUpdate(), filtered.getThisUpdate() );
		assertEquals( crl.getNextUpdate(), filtered.getNextUpdate() );
		assertEquals( crl.getSignatureAlgorithm(), filtered.getSignatureAlgorithm() );
		assertEquals( List.of( BigInteger.valueOf( 3 ) ), serials( new CRL().getCRLReason( crl, CRL.SUPERSEDED ) ) );
		// With no matching entry the result is still a CRL object, since serials reads its
		// entries; the expected list is empty.
		assertEquals( List.of(), serials( new CRL().getCRLReason( crl, CRL.CA_COMPROMISE ) ) );
	}

	// entries without a reason code (RFC 5280: unspecified) or with another extension first (CRL.java:71)
	@Test
	void findsReasonByOid() throws Exception
	{
		X509CRL crl = crl( new Revoked( BigInteger.valueOf( 5 ), 0, null ),
				new Revoked( BigInteger.valueOf( 6 ), CRLReason.cACompromise, new Date() ) );

		assertEquals( List.of( BigInteger.valueOf( 6 ) ), serials( new CRL().getCRLReason( crl, CRL.CA_COMPROMISE ) ) );
		// Serial 5 carries no reason code and is expected under OTHER, while serial 6 alone
		// matches CA_COMPROMISE.
		assertEquals( List.of( BigInteger.valueOf( 5 ) ), serials( new CRL().getCRLReason( crl, CRL.OTHER ) ) );
	}
}
