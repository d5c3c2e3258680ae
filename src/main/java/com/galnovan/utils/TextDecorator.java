/*
 * Holds one TextView and a SpannableString built from the text. setBackgroundColor adds spans and
 * build hands the result to the view, so nothing shows until build runs. Calls chain because each
 * returns the same decorator.
 */
package com.galnovan.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Sets a text on a TextView with every occurrence of some words highlighted:
 * decorate(view, text).setBackgroundColor(colorRes, words...).build().
 */
public class TextDecorator {

    private final TextView textView;
    private final String content;
    private final SpannableString spannable;

    private TextDecorator(TextView textView, String content) {
        this.textView = textView;
        // Null content becomes "", so the searches below never meet null.
        this.content = content == null ? "" : content;
        this.spannable = new SpannableString(this.content);
    }

    public static TextDecorator decorate(TextView textView, String content) {
        return new TextDecorator(textView, content);
    }

    /** highlights every occurrence of each word, ignoring case */
    public TextDecorator setBackgroundColor(int colorRes, String... texts) {
        // The colour resource is resolved once per call through the TextView's context.
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        // Lowercasing with Locale.ROOT keeps matching independent of the device language.
        String lower = content.toLowerCase(Locale.ROOT);
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) continue;
            String word = text.toLowerCase(Locale.ROOT);
            // Positions found in the lowercased text are used as positions in the original, which
            // holds only when lowercasing keeps every length. Otherwise the word is skipped; for
            // example, "İ" lowercases to two chars.
            if (word.length() != text.length() || lower.length() != content.length()) continue;
            int index = lower.indexOf(word);
            while (index >= 0) {
                // Each match gets its own span object, because one span instance can cover only
                // one range.
                spannable.setSpan(new BackgroundColorSpan(color), index, index + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the match, so overlaps are not marked: "aa" in "aaa" is
                // marked once, at 0.
                index = lower.indexOf(word, index + word.length());
            }
        }
        return this;
    }

    public void build() {
        textView.setText(spannable);
    }
}
