package cst.mps;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Turns the <strike> markup that the adapters build into a strikethrough span. The opening tag
 * leaves a zero-length mark; the closing tag stretches a span from that mark to the current end.
 */
public class MyTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Other tags pass through untouched. The match ignores case, so "STRIKE" closes what
        // "strike" opened.
        if (!tag.equalsIgnoreCase("strike")) {
            return;
        }
        int len = output.length();
        if (opening) {
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            return;
        }
        StrikethroughSpan[] marks = output.getSpans(0, len, StrikethroughSpan.class);
        for (int i = marks.length - 1; i >= 0; i--) {
            // Only a pending mark carries SPAN_MARK_MARK. Finished spans are EXCLUSIVE_EXCLUSIVE,
            // so they are skipped.
            if (output.getSpanFlags(marks[i]) == Spannable.SPAN_MARK_MARK) {
                int where = output.getSpanStart(marks[i]);
                output.removeSpan(marks[i]);
                // An empty strike element leaves no span, but its mark is removed either way.
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return;
            }
        }
    }
}
