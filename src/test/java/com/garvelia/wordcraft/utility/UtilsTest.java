package com.garvelia.wordcraft.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rank scale that the test result rests on.
 */
public class UtilsTest {

    @Test
    public void levelRunsFromOneToSixty() {
        assertEquals(1, Utils.getLevel(0));
        assertEquals(1, Utils.getLevel(499));
        assertEquals(2, Utils.getLevel(500));
        assertEquals(60, Utils.getLevel(29500));
        assertEquals(60, Utils.getLevel(30000));
    }

    @Test
    public void finalTestWindowStaysInsideTheRanks() {
        assertArrayEquals(new int[]{1, 600}, Utils.getMinMaxRank(0f));
        assertArrayEquals(new int[]{5400, 6600}, Utils.getMinMaxRank(10f));
        assertArrayEquals(new int[]{29400, 30000}, Utils.getMinMaxRank(50f));
    }
}
