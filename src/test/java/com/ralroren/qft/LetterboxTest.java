package com.ralroren.qft;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11, the letterbox math. */
public class LetterboxTest {
  @Test public void tallerScreensGetAWindowOfTheirWidthAndWideOnesAreKept() {
    assertArrayEquals(new int[]{1080, 486}, Letterbox.fit(1080, 2400));
    assertArrayEquals(new int[]{1080, 462}, Letterbox.fit(1080, 2560));
    assertArrayEquals(new int[]{2048, 1152}, Letterbox.fit(2048, 1536));
    assertArrayEquals(new int[]{50000, 25000}, Letterbox.fit(50000, 100000));
    assertArrayEquals(new int[]{1, 1}, Letterbox.fit(1, 1000));
    assertArrayEquals(new int[]{1920, 1080}, Letterbox.fit(1920, 1080));
    assertArrayEquals(new int[]{2560, 1080}, Letterbox.fit(2560, 1080));
    assertArrayEquals(new int[]{0, 900}, Letterbox.fit(0, 900));
    assertArrayEquals(new int[]{1600, -1}, Letterbox.fit(1600, -1));
    assertTrue(Letterbox.letterboxed(2048, 1536));
    assertFalse(Letterbox.letterboxed(1920, 1080));
  }
}
