/*
 * Checks IdCardValidator.isValidIdCard. It must accept 18-digit numbers with an X check character
 * in either case and a 15-digit number. It must refuse a wrong check digit, an unknown leading
 * region code, an impossible date, a 16-digit number and null.
 */
package com.pelvovo.smartmetro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvovo.smartmetro.Util.IdCardValidator;
import org.junit.Test;

/** The ID number check that bank-card binding rests on (J18). */
public class IdCardValidatorTest {
    @Test
    public void acceptsWellFormedNumbers() {
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002X"));
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002x"));
        assertTrue(IdCardValidator.isValidIdCard("110105491231002"));
    }

    @Test
    public void refusesBadChecksumProvinceDateAndLength() {
        assertFalse(IdCardValidator.isValidIdCard("110105194912310021"));
        assertFalse(IdCardValidator.isValidIdCard("99010519491231002X"));
        // The date part, 1949-02-30, does not exist.
        assertFalse(IdCardValidator.isValidIdCard("110105194902300020"));
        assertFalse(IdCardValidator.isValidIdCard("1101051949123100"));
        assertFalse(IdCardValidator.isValidIdCard(null));
    }
}
