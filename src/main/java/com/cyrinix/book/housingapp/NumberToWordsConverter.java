package com.cyrinix.book.housingapp;

/**
 * Writes a rupee amount in words for receipts, in the Indian system of thousand, lakh
 * (1,00,000) and crore (1,00,00,000).
 */
public class NumberToWordsConverter {

    private static final String[] UNITS = {
            "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
            "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
            "Eighteen", "Nineteen"};

    private static final String[] TENS = {
            "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    /**
     * The receipt prints the result as is after "In Words:", so it carries "Rupees" and "Only":
     * 125050 gives "Rupees One Lakh Twenty Five Thousand Fifty Only", 0 gives
     * "Rupees Zero Only" and -500 gives "Rupees Minus Five Hundred Only".
     */
    public static String convert(int amount) {
        return "Rupees " + toWords(amount) + " Only";
    }

    /**
     * The words alone, each capitalised: 125050 gives "One Lakh Twenty Five Thousand Fifty",
     * 0 gives "Zero".
     */
    static String toWords(long number) {
        if (number == 0) {
            return "Zero";
        }
        if (number < 0) {
            return "Minus " + toWords(-number);
        }
        StringBuilder sb = new StringBuilder();
        long crore = number / 10000000;
        number = number % 10000000;
        if (crore > 0) {
            // Amounts of 100 crore and more are counted in crores: "One Hundred Crore".
            append(sb, toWords(crore) + " Crore");
        }
        long lakh = number / 100000;
        number = number % 100000;
        if (lakh > 0) {
            append(sb, belowHundred((int) lakh) + " Lakh");
        }
        long thousand = number / 1000;
        number = number % 1000;
        if (thousand > 0) {
            append(sb, belowHundred((int) thousand) + " Thousand");
        }
        long hundred = number / 100;
        number = number % 100;
        if (hundred > 0) {
            append(sb, UNITS[(int) hundred] + " Hundred");
        }
        if (number > 0) {
            append(sb, belowHundred((int) number));
        }
        return sb.toString();
    }

    /** 1 to 99 in words. */
    private static String belowHundred(int n) {
        if (n < 20) {
            return UNITS[n];
        }
        if (n % 10 == 0) {
            return TENS[n / 10];
        }
        return TENS[n / 10] + " " + UNITS[n % 10];
    }

    private static void append(StringBuilder sb, String words) {
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(words);
    }
}
