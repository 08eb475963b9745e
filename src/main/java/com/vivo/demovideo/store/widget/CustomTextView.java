/*
 * Styles text by marker pairs: text between each pair of "##" gets a fixed foreground color, and
 * text between each pair of "@@" is drawn 1.3 times larger. setTextString counts the markers and,
 * only when the count is even, calls stripMarkers to remove them and record in spanIndices where
 * each one stood; consecutive entries then become the start and end of a span. When "##" appears
 * anywhere, "@@" is never looked at, so the two styles do not mix in one string.
 */
package com.vivo.demovideo.store.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    private Context context;

    private int[] spanIndices;

    public CustomTextView(Context context) {
        this(context,null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defaultStyle) {
        this(context, attrs, defaultStyle,0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defaultStyle, int defaultStyleRes) {
        super(context, attrs, defaultStyle, defaultStyleRes);
        this.context = context;

        // Text from the layout attributes is already set by the superclass, so it is passed
        // through the same marker parsing; blank text is left as it is.
        if (!getText().toString().trim().equals("")) {
            setTextString(getText().toString().trim());
        }
    }

    public void setTextString(int resId) {
        setTextString(context.getText(resId).toString());
    }

    public void setTextString(String text) {
        String spanFlag = "##";

        if (text.contains(spanFlag)) {

            int markerCount = countOccurrences(text,spanFlag);

            // An odd count means an unclosed pair, so the text is shown with its markers left in,
            // e.g. "a##b##c##" appears unchanged.
            if (markerCount % 2 == 0) {
                spanIndices = new int[markerCount];

                // Each recorded index is taken after the earlier markers are gone, so it already
                // points into the final text: "ab##cd##e" records 2, becomes "abcd##e", records 4,
                // ends as "abcde", and the span [2,4) covers "cd".
                text = stripMarkers(text,spanFlag);

                SpannableString spannableString =new SpannableString(text);

                for (int i = 0; i < spanIndices.length; i+=2) {
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#F55353"));
                    spannableString.setSpan(foregroundColorSpan, spanIndices[i], spanIndices[i+1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                super.setText(spannableString);
            } else {
                super.setText(text);
            }

        } else {
            spanFlag = "@@";
            if (text.contains(spanFlag)) {

                int markerCount = countOccurrences(text,spanFlag);

                if (markerCount % 2 == 0) {
                    spanIndices = new int[markerCount];

                    text = stripMarkers(text,spanFlag);

                    SpannableString spannableString =new SpannableString(text);

                    for (int i = 0; i < spanIndices.length; i+=2) {
                        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.3f);
                        spannableString.setSpan(relativeSizeSpan, spanIndices[i], spanIndices[i+1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    super.setText(spannableString);
                } else {
                    super.setText(text);
                }
            } else {
                super.setText(text);
            }
        }
    }

    /**
     * Matches do not overlap, because the search resumes after each one, so "###" counts as one
     * "##".
     */
    public static int countOccurrences(String haystack, String needle) {
        int count = 0;
        int index = 0;

        while ((index = haystack.indexOf(needle, index)) >= 0) {
            index += needle.length();
            count++;
        }
        return count;
    }

    /**
     * Expects spanIndices to be sized by the caller to the marker count; replaceFirst treats
     * markers as a regex, which makes no difference for "##" and "@@".
     */
    private String stripMarkers(String s, String markers) {
        int index = 0;
        //记录出现位置
        int j = 0;
        //找出第一个markers标示的修饰文本,去除标记
        while((index = s.indexOf(markers)) >= 0) {
            spanIndices[j++] = index;
            //每次只replace到第一个出现markers的位置根据需要修改markers为其它字符
            s = s.replaceFirst(markers, "");
        }

        return s;
    }

}
