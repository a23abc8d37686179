/*
 * Checks the static rules in f with fixed inputs: splitting and unescaping a reply line, the key
 * rule, normalising a typed key, and two-digit padding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Die Regeln in f, auf denen jede Antwort und die Einstellungen ruhen. */
public class fTest {

    @Test
    public void splitsAtTabAndUndoesEscapes() {
        // A trailing TAB gives a trailing empty field, and an empty line gives one empty field,
        // not none.
        assertArrayEquals(new String[]{"a\tb", "c\nd", "e\\f", ""}, f.a("a\\tb\tc\\nd\te\\\\f\t"));
        assertArrayEquals(new String[]{""}, f.a(""));
    }

    @Test
    public void keyRuleTakesOnly26CharactersOfAtoZAnd2To7() {
        assertTrue(f.a_4("abcdefghijklmnopqrstuvwx27"));
        // 25 and 27 characters fail on length; 8 and an upper-case A fail on the character set.
        assertFalse(f.a_4("abcdefghijklmnopqrstuvwxy"));
        assertFalse(f.a_4("abcdefghijklmnopqrstuvwxyza"));
        assertFalse(f.a_4("abcdefghijklmnopqrstuvwx28"));
        assertFalse(f.a_4("Abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    public void typedKeyLosesWhitespaceAndCase() {
        assertEquals("abcdefghijklmnopqrstuvwxyz", f.c(" ABCD efgh\tijkl\nmnopqrstuvwxyz "));
    }

    @Test
    public void twoDigits() {
        assertEquals("07", f.a(7));
        assertEquals("12", f.a(12));
    }
}
