package com.norlavex.support.utils;

import java.util.regex.Pattern;

/**
 * Input checks and masking for accounts: e-mail, phone number, EGLS order id.
 */
public class FormatUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // Digits only, optionally with a leading "+" country code: 6 to 15 digits (E.164 length).
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{6,15}$");
    // An EGLS order id is 16 to 64 letters or digits.
    private static final Pattern ORDER_ID = Pattern.compile("^[A-Za-z0-9]{16,64}$");

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmail(String text) {
        return !isEmpty(text) && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return !isEmpty(text) && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isEGLSOrderId(String text) {
        return !isEmpty(text) && ORDER_ID.matcher(text.trim()).matches();
    }

    /**
     * Keeps the first two characters of the name and the domain: "abcdef@mail.com" gives
     * "ab****@mail.com". Text that is not an e-mail comes back unchanged.
     */
    public static String hideEmail(String email) {
        if (!isEmail(email)) {
            return email;
        }
        email = email.trim();
        int at = email.indexOf('@');
        int keep = Math.min(2, at);
        return email.substring(0, keep) + "****" + email.substring(at);
    }

    /**
     * Keeps the first three and the last four digits: "13812345678" gives "138****5678". Text
     * that is not a phone number comes back unchanged.
     */
    public static String hidePhoneNumber(String phone) {
        if (!isPhoneNumber(phone)) {
            return phone;
        }
        phone = phone.trim();
        int len = phone.length();
        // A phone number has at least 6 characters, so head is at least 2: "123456" gives
        // "12****3456".
        int head = Math.min(3, len - 4);
        return phone.substring(0, head) + "****" + phone.substring(len - 4);
    }

    public static String[] spliteWithSpace(String text) {
        if (isEmpty(text)) {
            return new String[0];
        }
        // Trimming first keeps the result free of empty elements: " a  b " gives {"a", "b"}.
        return text.trim().split("\\s+");
    }
}
