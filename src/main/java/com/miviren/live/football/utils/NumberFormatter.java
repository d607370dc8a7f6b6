/*
 * Shortens a count to two truncated decimals with a k, m, b or t suffix, and leaves counts below
 * 1000 as plain digits.
 */
package com.miviren.live.football.utils;

public class NumberFormatter {
    public String formatCompact(Integer number) {
        final String[] suffixArray = new String[]{"k", "m", "b", "t"};
        int digits;
        if (number != 0)
            digits = (int) Math.log10(number);
        else digits = 0;
        if (digits >= 3)
            while (digits % 3 != 0) digits--;
        double divisor = Math.pow(10, digits);
        if (digits >= 3) {
            return Math.floor(number / divisor * 100) / 100 + suffixArray[(digits / 3) - 1];
        } else {
            return number + "";
        }
    }
}
