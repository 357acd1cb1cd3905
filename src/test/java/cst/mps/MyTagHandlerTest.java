/*
 * Calls MyTagHandler's opening and closing handlers by hand around appended text, and checks that
 * the strikethrough covers exactly the text between them.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTagHandlerTest {

    @Test
    public void strikeMarkupBecomesAStrikethroughOverItsTextOnly() {
        MyTagHandler handler = new MyTagHandler();
        SpannableStringBuilder out = new SpannableStringBuilder("RM ");
        handler.handleTag(true, "strike", out, null);
        out.append("(12.60)");
        // The upper-case closing tag checks the case-insensitive match, and the blink tags after
        // it must add no span, leaving one in all.
        handler.handleTag(false, "STRIKE", out, null);
        handler.handleTag(true, "blink", out, null);
        out.append(" 10.60");
        handler.handleTag(false, "blink", out, null);

        StrikethroughSpan[] spans = out.getSpans(0, out.length(), StrikethroughSpan.class);
        assertEquals(1, spans.length);
        assertEquals("(12.60)", out.subSequence(out.getSpanStart(spans[0]), out.getSpanEnd(spans[0])).toString());
    }
}
