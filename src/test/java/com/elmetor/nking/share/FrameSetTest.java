/*
 * Tests FrameSet.parse on the split lines of a profile's .obj text. The header is
 * name/frameCount/lineCount, and each part line holds base-36 fields. Wrong line counts, short
 * parts and non-base-36 digits are refused.
 */
package com.elmetor.nking.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameSetTest {

	@Test
	public void partsAreReadAsBase36WithASignedScale() {
		FrameSet set = new FrameSet();
		// In the second part, "a" is iconIndex 10 and "14" is width 40. The leading minus on the
		// scale field sets flipped, and the scale stays positive at 2.0.
		assertTrue(set.parse(new String[] {"Rocky/10/3", "0/-1/hma7sw/0/0/7s/ak", "1/a/-hra0hs/2/3/14/14"}));
		assertEquals("Rocky", set.name);
		assertEquals(10, set.frameCount);
		MeshPart face = (MeshPart) set.frames.get(0), eye = (MeshPart) set.frames.get(1);
		assertEquals(-1, face.iconIndex);
		assertEquals(1.0f, face.scale, 0f);
		assertFalse(face.flipped);
		assertEquals(10, eye.iconIndex);
		assertEquals(2.0f, eye.scale, 0f);
		assertTrue(eye.flipped);
		assertEquals(40, eye.width);
	}

	@Test
	public void aWrongLineCountOrAShortPartIsRefused() {
		// The header promises 3 lines but only 2 are given.
		assertFalse(new FrameSet().parse(new String[] {"Rocky/10/3", "0/-1/hma7sw/0/0/7s/ak"}));
		// The part has six fields. On the next line, "!" is not a base-36 digit, and the line
		// after gives a header with two fields.
		assertFalse(new FrameSet().parse(new String[] {"Rocky/10/2", "0/-1/hma7sw/0/0/7s"}));
		assertFalse(new FrameSet().parse(new String[] {"Rocky/10/2", "0/-1/hma7sw/0/0/7s/!"}));
		assertFalse(new FrameSet().parse(new String[] {"Rocky/2"}));
	}
}
