/*
 * Exercises DBHelper's tokens in a Robolectric application context. The table is empty at the
 * start, two inserted tokens read back in insertion order, and a delete removes every row and
 * reports how many it removed.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void storesReadsAndDeletesEveryToken() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.getAllTokens().isEmpty());

        db.insertToken("first");
        db.insertToken("second");
        assertEquals(Arrays.asList("first", "second"), db.getAllTokens());
        assertEquals(2, db.numberOfRows());

        assertEquals(Integer.valueOf(2), db.deleteToken());
        assertTrue(db.getAllTokens().isEmpty());
        // A second delete on the now empty table reports zero rows.
        assertEquals(Integer.valueOf(0), db.deleteToken());
    }
}
