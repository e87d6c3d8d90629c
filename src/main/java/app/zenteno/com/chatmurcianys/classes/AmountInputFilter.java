package app.zenteno.com.chatmurcianys.classes;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a money amount well formed while it is typed: up to 7 digits before the decimal point
 * and 2 after it, and a digit before any point, so the text always parses as a number (or is
 * empty). An edit that would break this is dropped.
 */
public class AmountInputFilter implements InputFilter {

    private static final int DIGITS_BEFORE = 7;
    private static final int DIGITS_AFTER = 2;

    private final Pattern pattern = Pattern.compile(
            "(\\d{1," + DIGITS_BEFORE + "}(\\.\\d{0," + DIGITS_AFTER + "})?)?");

    public AmountInputFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (pattern.matcher(result).matches()) {
            // accept the edit as typed
            return null;
        }
        // keep what was there
        return dest.subSequence(dstart, dend);
    }
}
