/*
 * Unit tests of Progress alone, without a device: level unlocking, when an item counts as new, the
 * points cap, finishing, and a write/read round trip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void aWonLevelIsNewOnceOpensTheNextAndFinishingNeedsAllTwentyFour() {
		Progress progress = new Progress();
		assertFalse(progress.getUnlockedGrid()[2][1]);
		// Level 9 is category 2, item 1, and opens item 2 of that category.
		progress.record(9, 150000);
		assertTrue(progress.hasNewItem());
		assertEquals(2, progress.getCurrentCategory());
		assertEquals(1, progress.getCurrentItem());
		assertTrue(progress.getUnlockedGrid()[2][2]);
		progress.record(9, 150000);
		assertFalse(progress.hasNewItem());
		// Two wins of 150000 reach the 200000 cap.
		assertEquals(200000, progress.getPoints());
		// Levels 0 to 22 leave exactly one item missing.
		for (int level = 0; level < 23; level++) {
			progress.record(level, 0);
		}
		assertFalse(progress.isFinished());
		progress.record(23, 0);
		assertTrue(progress.isFinished());
	}

	@Test
	public void theRecordReadsBackWhatWasWritten() throws Exception {
		Progress progress = new Progress();
		progress.record(5, 1200);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		progress.write(new DataOutputStream(bytes));
		Progress read = new Progress();
		read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1200, read.getPoints());
		// Level 5 falls in category 1.
		assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0}, read.getCounts());
		assertEquals(1, Progress.categoryFor(14));
		// 19 is not a category state.
		assertEquals(-1, Progress.categoryFor(19));
	}
}
