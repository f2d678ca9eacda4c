/*
 * TextView that cuts its own text to the line limit and appends "...", measuring each candidate
 * with a StaticLayout instead of using the platform ellipsize. Text set from outside is saved in
 * fullText and marks the view stale. The next onDraw rebuilds the shown text from fullText and
 * writes it back through setText under the programmaticChange flag, so the shortened copy is not
 * taken for new full text. Listeners hear only when the truncated state flips.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "...";

    public static interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * Last state reported to listeners; resetText compares against it so notifications fire only
     * on a change.
     */
    private boolean isEllipsized;
    /**
     * Set by text and max-line changes; cleared once resetText has run during the next draw.
     */
    private boolean isStale;
    /**
     * True only while resetText calls setText, so onTextChanged leaves fullText untouched.
     */
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 disables truncation in resetText.
     */
    private int maxLines;
    /**
     * Kept, with the padding below, so measuring layouts use the same line spacing the view draws
     * with.
     */
    private float lineSpacingMultiplier;
    private float lineAdditionalVerticalPadding;
    private List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();

    public EllipsizingTextView(Context context) {
        super(context);
        // With no attributes the limit stays -1, so text from this constructor is never truncated.
        maxLines = -1;
        lineSpacingMultiplier = 1.0f;
        lineAdditionalVerticalPadding = 0.0f;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);


        maxLines = -1;
        lineSpacingMultiplier = 1.0f;
        lineAdditionalVerticalPadding = 0.0f;

        // Reads android:maxLines from the XML attributes, defaulting to 2 when absent; setMaxLines
        // also marks the text stale.
        TypedArray a =
                context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
        setMaxLines(a.getInt(0, 2));
        a.recycle();
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        maxLines = -1;
        lineSpacingMultiplier = 1.0f;
        lineAdditionalVerticalPadding = 0.0f;

        TypedArray a =
                context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
        setMaxLines(a.getInt(0, 2));
        a.recycle();
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        // Null is rejected up front so the notification loop in resetText never meets a null
        // entry.
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Skips the change made by resetText itself; otherwise the shortened text would replace
        // the original in fullText.
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ( isStale ) {
            // Goes through super because this class's own setEllipsize ignores every call, then
            // recomputes the text before drawing.
            super.setEllipsize( null );
            this.resetText();
        }

        super.onDraw(canvas);
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // While the ellipsis still wraps past the limit, cut back to the later of the last
                // space or tab; with no whitespace left the loop stops and the text may still
                // exceed maxLines.
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    int lastSpace2 = workingText.lastIndexOf('\t');
                    if (lastSpace2 > lastSpace) {
                        lastSpace = lastSpace2;
                    }
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }
        // Calling setText only on a real difference avoids an extra text-change and relayout
        // cycle.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    /**
     * Width is the view width minus horizontal padding, with the saved spacing and includepad
     * false, so line counts match what the view draws.
     */
    private Layout createWorkingLayout(String workingText) {
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineAdditionalVerticalPadding, false );
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize can cause strange redraws when we programmatically
        // set the text.  We force ellipsize to NONE in our onDraw().
        return;
    }
}
