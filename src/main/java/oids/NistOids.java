package oids;

import asn1.ObjectIdentifier;

public interface NistOids
{
    /**
     * Interface fields are implicitly public static final and are set in declaration order, so
     * each base must stay above the constants derived from it.
     */
    ObjectIdentifier nistAlgorithms = new ObjectIdentifier("2.16.840.1.101.3.4");
    /**
     * All hash ids below hang off this arc, e.g. hashAlgorithmOid3 is hashAlgorithms.branch("3").
     */
    ObjectIdentifier hashAlgorithms = nistAlgorithms.branch("2");
    
    /**
     * Ids 1 to 20 form one unbroken run; each name's number equals the arc passed to branch.
     */
    ObjectIdentifier hashAlgorithmOid1 = hashAlgorithms.branch("1");
    ObjectIdentifier hashAlgorithmOid2 = hashAlgorithms.branch("2");
    ObjectIdentifier hashAlgorithmOid3 = hashAlgorithms.branch("3");
    ObjectIdentifier hashAlgorithmOid4 = hashAlgorithms.branch("4");
    ObjectIdentifier hashAlgorithmOid5 = hashAlgorithms.branch("5");
    ObjectIdentifier hashAlgorithmOid6 = hashAlgorithms.branch("6");
    ObjectIdentifier hashAlgorithmOid7 = hashAlgorithms.branch("7");
    ObjectIdentifier hashAlgorithmOid8 = hashAlgorithms.branch("8");
    ObjectIdentifier hashAlgorithmOid9 = hashAlgorithms.branch("9");
    ObjectIdentifier hashAlgorithmOid10 = hashAlgorithms.branch("10");
    ObjectIdentifier hashAlgorithmOid11 = hashAlgorithms.branch("11");
    ObjectIdentifier hashAlgorithmOid12 = hashAlgorithms.branch("12");
    ObjectIdentifier hashAlgorithmOid13 = hashAlgorithms.branch("13");
    ObjectIdentifier hashAlgorithmOid14 = hashAlgorithms.branch("14");
    ObjectIdentifier hashAlgorithmOid15 = hashAlgorithms.branch("15");
    ObjectIdentifier hashAlgorithmOid16 = hashAlgorithms.branch("16");
    ObjectIdentifier hashAlgorithmOid17 = hashAlgorithms.branch("17");
    ObjectIdentifier hashAlgorithmOid18 = hashAlgorithms.branch("18");
    ObjectIdentifier hashAlgorithmOid19 = hashAlgorithms.branch("19");
    ObjectIdentifier hashAlgorithmOid20 = hashAlgorithms.branch("20");

    /**
     * Declared after the hash block, but it only depends on nistAlgorithms, so this order is
     * allowed.
     */
    ObjectIdentifier aesAlgorithms = nistAlgorithms.branch("1");
    /**
     * The numbering jumps from 9 to 21 and from 29 to 41; no constants exist here for 10 to 20 or
     * 30 to 40.
     */
    ObjectIdentifier aesOid1 = aesAlgorithms.branch("1");
    ObjectIdentifier aesOid2 = aesAlgorithms.branch("2");
    ObjectIdentifier aesOid3 = aesAlgorithms.branch("3");
    ObjectIdentifier aesOid4 = aesAlgorithms.branch("4");
    ObjectIdentifier aesOid5 = aesAlgorithms.branch("5");
    ObjectIdentifier aesOid6 = aesAlgorithms.branch("6");
    ObjectIdentifier aesOid7 = aesAlgorithms.branch("7");
    ObjectIdentifier aesOid8 = aesAlgorithms.branch("8");
    ObjectIdentifier aesOid9 = aesAlgorithms.branch("9");
    ObjectIdentifier aesOid21 = aesAlgorithms.branch("21");
    ObjectIdentifier aesOid22 = aesAlgorithms.branch("22");
    ObjectIdentifier aesOid23 = aesAlgorithms.branch("23");
    ObjectIdentifier aesOid24 = aesAlgorithms.branch("24");
    ObjectIdentifier aesOid25 = aesAlgorithms.branch("25");
    ObjectIdentifier aesOid26 = aesAlgorithms.branch("26");
    ObjectIdentifier aesOid27 = aesAlgorithms.branch("27");
    ObjectIdentifier aesOid28 = aesAlgorithms.branch("28");
    ObjectIdentifier aesOid29 = aesAlgorithms.branch("29");
    ObjectIdentifier aesOid41 = aesAlgorithms.branch("41");
    ObjectIdentifier aesOid42 = aesAlgorithms.branch("42");
    ObjectIdentifier aesOid43 = aesAlgorithms.branch("43");
    ObjectIdentifier aesOid44 = aesAlgorithms.branch("44");
    ObjectIdentifier aesOid45 = aesAlgorithms.branch("45");
    ObjectIdentifier aesOid46 = aesAlgorithms.branch("46");
    ObjectIdentifier aesOid47 = aesAlgorithms.branch("47");
    ObjectIdentifier aesOid48 = aesAlgorithms.branch("48");
    ObjectIdentifier aesOid49 = aesAlgorithms.branch("49");

    ObjectIdentifier dsaAlgorithms = nistAlgorithms.branch("3");
    /**
     * This is the same object as dsaAlgorithms, not a copy, so ids built from either are
     * identical.
     */
    ObjectIdentifier dsaAlgorithmsAlias = dsaAlgorithms;
    /**
     * The suffix of each dsa constant equals the arc passed to branch, running 1 to 16 without
     * gaps.
     */
    ObjectIdentifier dsaOid1 = dsaAlgorithmsAlias.branch("1");
    ObjectIdentifier dsaOid2 = dsaAlgorithmsAlias.branch("2");
    ObjectIdentifier dsaOid3 = dsaAlgorithmsAlias.branch("3");
    ObjectIdentifier dsaOid4 = dsaAlgorithmsAlias.branch("4");
    ObjectIdentifier dsaOid5 = dsaAlgorithmsAlias.branch("5");
    ObjectIdentifier dsaOid6 = dsaAlgorithmsAlias.branch("6");
    ObjectIdentifier dsaOid7 = dsaAlgorithmsAlias.branch("7");
    ObjectIdentifier dsaOid8 = dsaAlgorithmsAlias.branch("8");
    ObjectIdentifier dsaOid9 = dsaAlgorithmsAlias.branch("9");
    ObjectIdentifier dsaOid10 = dsaAlgorithmsAlias.branch("10");
    ObjectIdentifier dsaOid11 = dsaAlgorithmsAlias.branch("11");
    ObjectIdentifier dsaOid12 = dsaAlgorithmsAlias.branch("12");
    ObjectIdentifier dsaOid13 = dsaAlgorithmsAlias.branch("13");
    ObjectIdentifier dsaOid14 = dsaAlgorithmsAlias.branch("14");
    ObjectIdentifier dsaOid15 = dsaAlgorithmsAlias.branch("15");
    ObjectIdentifier dsaOid16 = dsaAlgorithmsAlias.branch("16");
}
