/*
 * Declares a tree of ASN.1 object identifiers under the root 2.16.840.1.101.3.4. Each is built
 * with Bouncy Castle's branch, which appends one arc to a parent identifier. Three subtrees hang
 * off the root under arcs 2, 1 and 3, and each numbered constant adds its number as a final arc.
 * As interface fields the constants are implicitly public, static and final. They are initialised
 * in textual order, so each parent is set before its children use it.
 */
package oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface NistOids
{
    ASN1ObjectIdentifier nistAlgorithms = new ASN1ObjectIdentifier("2.16.840.1.101.3.4");
    /**
     * Evaluates to 2.16.840.1.101.3.4.2; the hash constants below are its children.
     */
    ASN1ObjectIdentifier hashAlgorithms = nistAlgorithms.branch("2");
    
    /**
     * Suffixes run from 1 to 20 without gaps; for example, hashAlgorithmOid3 becomes
     * 2.16.840.1.101.3.4.2.3 and hashAlgorithmOid20 becomes 2.16.840.1.101.3.4.2.20.
     */
    ASN1ObjectIdentifier hashAlgorithmOid1 = hashAlgorithms.branch("1");
    ASN1ObjectIdentifier hashAlgorithmOid2 = hashAlgorithms.branch("2");
    ASN1ObjectIdentifier hashAlgorithmOid3 = hashAlgorithms.branch("3");
    ASN1ObjectIdentifier hashAlgorithmOid4 = hashAlgorithms.branch("4");
    ASN1ObjectIdentifier hashAlgorithmOid5 = hashAlgorithms.branch("5");
    ASN1ObjectIdentifier hashAlgorithmOid6 = hashAlgorithms.branch("6");
    ASN1ObjectIdentifier hashAlgorithmOid7 = hashAlgorithms.branch("7");
    ASN1ObjectIdentifier hashAlgorithmOid8 = hashAlgorithms.branch("8");
    ASN1ObjectIdentifier hashAlgorithmOid9 = hashAlgorithms.branch("9");
    ASN1ObjectIdentifier hashAlgorithmOid10 = hashAlgorithms.branch("10");
    ASN1ObjectIdentifier hashAlgorithmOid11 = hashAlgorithms.branch("11");
    ASN1ObjectIdentifier hashAlgorithmOid12 = hashAlgorithms.branch("12");
    ASN1ObjectIdentifier hashAlgorithmOid13 = hashAlgorithms.branch("13");
    ASN1ObjectIdentifier hashAlgorithmOid14 = hashAlgorithms.branch("14");
    ASN1ObjectIdentifier hashAlgorithmOid15 = hashAlgorithms.branch("15");
    ASN1ObjectIdentifier hashAlgorithmOid16 = hashAlgorithms.branch("16");
    ASN1ObjectIdentifier hashAlgorithmOid17 = hashAlgorithms.branch("17");
    ASN1ObjectIdentifier hashAlgorithmOid18 = hashAlgorithms.branch("18");
    ASN1ObjectIdentifier hashAlgorithmOid19 = hashAlgorithms.branch("19");
    ASN1ObjectIdentifier hashAlgorithmOid20 = hashAlgorithms.branch("20");

    /**
     * Arc 1 under the root. Only arcs 1–9, 21–29 and 41–49 are declared under it; for example,
     * aesOid22 is 2.16.840.1.101.3.4.1.22 and aesOid41 is 2.16.840.1.101.3.4.1.41.
     */
    ASN1ObjectIdentifier aesAlgorithms = nistAlgorithms.branch("1");
    ASN1ObjectIdentifier aesOid1 = aesAlgorithms.branch("1");
    ASN1ObjectIdentifier aesOid2 = aesAlgorithms.branch("2");
    ASN1ObjectIdentifier aesOid3 = aesAlgorithms.branch("3");
    ASN1ObjectIdentifier aesOid4 = aesAlgorithms.branch("4");
    ASN1ObjectIdentifier aesOid5 = aesAlgorithms.branch("5");
    ASN1ObjectIdentifier aesOid6 = aesAlgorithms.branch("6");
    ASN1ObjectIdentifier aesOid7 = aesAlgorithms.branch("7");
    ASN1ObjectIdentifier aesOid8 = aesAlgorithms.branch("8");
    ASN1ObjectIdentifier aesOid9 = aesAlgorithms.branch("9");
    ASN1ObjectIdentifier aesOid21 = aesAlgorithms.branch("21");
    ASN1ObjectIdentifier aesOid22 = aesAlgorithms.branch("22");
    ASN1ObjectIdentifier aesOid23 = aesAlgorithms.branch("23");
    ASN1ObjectIdentifier aesOid24 = aesAlgorithms.branch("24");
    ASN1ObjectIdentifier aesOid25 = aesAlgorithms.branch("25");
    ASN1ObjectIdentifier aesOid26 = aesAlgorithms.branch("26");
    ASN1ObjectIdentifier aesOid27 = aesAlgorithms.branch("27");
    ASN1ObjectIdentifier aesOid28 = aesAlgorithms.branch("28");
    ASN1ObjectIdentifier aesOid29 = aesAlgorithms.branch("29");
    ASN1ObjectIdentifier aesOid41 = aesAlgorithms.branch("41");
    ASN1ObjectIdentifier aesOid42 = aesAlgorithms.branch("42");
    ASN1ObjectIdentifier aesOid43 = aesAlgorithms.branch("43");
    ASN1ObjectIdentifier aesOid44 = aesAlgorithms.branch("44");
    ASN1ObjectIdentifier aesOid45 = aesAlgorithms.branch("45");
    ASN1ObjectIdentifier aesOid46 = aesAlgorithms.branch("46");
    ASN1ObjectIdentifier aesOid47 = aesAlgorithms.branch("47");
    ASN1ObjectIdentifier aesOid48 = aesAlgorithms.branch("48");
    ASN1ObjectIdentifier aesOid49 = aesAlgorithms.branch("49");

    /**
     * Arc 3 under the root, giving 2.16.840.1.101.3.4.3.
     */
    ASN1ObjectIdentifier dsaAlgorithms = nistAlgorithms.branch("3");
    /**
     * Refers to the very same object as dsaAlgorithms, so branching from either gives the same
     * result; for example, dsaOid16 is 2.16.840.1.101.3.4.3.16.
     */
    ASN1ObjectIdentifier dsaAlgorithmsAlias = dsaAlgorithms;
    /**
     * Suffixes run from 1 to 16 without gaps.
     */
    ASN1ObjectIdentifier dsaOid1 = dsaAlgorithmsAlias.branch("1");
    ASN1ObjectIdentifier dsaOid2 = dsaAlgorithmsAlias.branch("2");
    ASN1ObjectIdentifier dsaOid3 = dsaAlgorithmsAlias.branch("3");
    ASN1ObjectIdentifier dsaOid4 = dsaAlgorithmsAlias.branch("4");
    ASN1ObjectIdentifier dsaOid5 = dsaAlgorithmsAlias.branch("5");
    ASN1ObjectIdentifier dsaOid6 = dsaAlgorithmsAlias.branch("6");
    ASN1ObjectIdentifier dsaOid7 = dsaAlgorithmsAlias.branch("7");
    ASN1ObjectIdentifier dsaOid8 = dsaAlgorithmsAlias.branch("8");
    ASN1ObjectIdentifier dsaOid9 = dsaAlgorithmsAlias.branch("9");
    ASN1ObjectIdentifier dsaOid10 = dsaAlgorithmsAlias.branch("10");
    ASN1ObjectIdentifier dsaOid11 = dsaAlgorithmsAlias.branch("11");
    ASN1ObjectIdentifier dsaOid12 = dsaAlgorithmsAlias.branch("12");
    ASN1ObjectIdentifier dsaOid13 = dsaAlgorithmsAlias.branch("13");
    ASN1ObjectIdentifier dsaOid14 = dsaAlgorithmsAlias.branch("14");
    ASN1ObjectIdentifier dsaOid15 = dsaAlgorithmsAlias.branch("15");
    ASN1ObjectIdentifier dsaOid16 = dsaAlgorithmsAlias.branch("16");
}
