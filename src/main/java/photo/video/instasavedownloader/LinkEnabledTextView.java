/*
 * Makes a caption's hashtags and @names clickable. gatherLinksForText scans the text with
 * LINK_PATTERN and lays a ClickableSpan over each match. A tapped span reports its word to the
 * listener held in mListener. setOnTextLinkClickListener must have been called before any link is
 * tapped, as onClick calls mListener directly.
 */
package photo.video.instasavedownloader;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caption view: every #tag and @name in the text becomes a link that reports the word, with its
 * '#' or '@', to the TextLinkClickListener. Callers set the movement method and link colour.
 */
public class LinkEnabledTextView extends TextView {

    // Dots may join name parts ("@first.last") but a dot ending a sentence is not taken.
    private static final Pattern LINK_PATTERN = Pattern.compile("[#@]\\w+(\\.\\w+)*");

    private TextLinkClickListener mListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows text with its tags and names made clickable.
     */
    public void gatherLinksForText(String text) {
        SpannableString linkableText = new SpannableString(text);
        Matcher m = LINK_PATTERN.matcher(text);
        while (m.find()) {
            // Copied into a final local so each span reports its own word, not the matcher's later
            // state.
            final String clickedWord = m.group();
            linkableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    mListener.onTextLinkClick(LinkEnabledTextView.this, clickedWord);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The whole text is replaced, so spans from an earlier call do not carry over.
        setText(linkableText);
    }
}
