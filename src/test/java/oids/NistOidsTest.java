/*
 * Checks the dotted identifier strings that three NistOids constants return from getId.
 */
package oids;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NistOidsTest {
    @Test
    public void idsHangOffTheirArcs() {
        assertEquals("2.16.840.1.101.3.4.2.1", NistOids.hashAlgorithmOid1.getId());
        assertEquals("2.16.840.1.101.3.4.2.20", NistOids.hashAlgorithmOid20.getId());
        assertEquals("2.16.840.1.101.3.4.1.21", NistOids.aesOid21.getId());
    }
}
