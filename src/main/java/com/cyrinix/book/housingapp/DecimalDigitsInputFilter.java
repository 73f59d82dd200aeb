package com.cyrinix.book.housingapp;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a decimal field to digits with at most one decimal point, at most digitsBeforeZero
 * digits before the point and digitsAfterZero after it. With (7,2), "1234567.89" is accepted,
 * while an edit that would give "12345678" or "1.234" is refused and the field keeps its text.
 * A lone "." or an empty field is still allowed, as a step while typing.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The whole text as it would be after this edit, which may be a deletion.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();
        Matcher matcher = mPattern.matcher(result);
        if (!matcher.matches()) {
            // Refuses the edit by putting back what it would have replaced.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
