// Part of the Firebase Auth stand-in (a sign-in service; not served by any registry): encodes the
// verification text as a 3GPP SMS-DELIVER PDU (3GPP TS 23.040) in the GSM 7-bit alphabet, the form
// in which an SMS_RECEIVED broadcast carries a message.
package com.google.firebase.auth;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

final class SmsDeliverPdu {
    /** GSM 03.38 default alphabet: a character's index is its septet value. */
    private static final String GSM_ALPHABET =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final int MAX_SEPTETS = 160;

    private SmsDeliverPdu() {
    }

    /**
     * sender: digits, with a leading "+" for an international number. Characters of body outside
     * the default alphabet (and the escape) become "?".
     */
    static byte[] encode(String sender, String body, long timeMillis) {
        // The length is counted in characters because each allowed character is one septet. A text
        // over 160 septets would need a concatenation header in the user data, which this encoder
        // never writes.
        if (body.length() > MAX_SEPTETS) {
            throw new IllegalArgumentException("More than one SMS: " + body.length() + " characters");
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // TP-MTI SMS-DELIVER, TP-MMS no more messages waiting
        writeAddress(pdu, sender);
        pdu.write(0x00); // TP-PID: plain SMS
        pdu.write(0x00); // TP-DCS: GSM 7-bit default alphabet, no class
        writeTimestamp(pdu, timeMillis);
        pdu.write(body.length()); // TP-UDL in septets
        byte[] packed = pack(septets(body));
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }

    private static void writeAddress(ByteArrayOutputStream pdu, String address) {
        boolean international = address.startsWith("+");
        String digits = international ? address.substring(1) : address;
        if (!digits.matches("[0-9]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        pdu.write(digits.length()); // length in semi-octets
        pdu.write(international ? 0x91 : 0x81); // type of address, ISDN numbering plan
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
    }

    /** TP-SCTS: year, month, day, hour, minute, second in swapped BCD, then zone offset 0 (UTC). */
    private static void writeTimestamp(ByteArrayOutputStream pdu, long timeMillis) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(timeMillis);
        // The fields are taken in UTC and the zone byte is always 0, so a reader sees UTC time,
        // not the device's local time.
        int[] fields = {
            time.get(Calendar.YEAR) % 100,
            time.get(Calendar.MONTH) + 1,
            time.get(Calendar.DAY_OF_MONTH),
            time.get(Calendar.HOUR_OF_DAY),
            time.get(Calendar.MINUTE),
            time.get(Calendar.SECOND),
            0
        };
        for (int value : fields) {
            pdu.write(((value % 10) << 4) | (value / 10));
        }
    }

    private static int[] septets(String text) {
        int[] septets = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = c == '\u001b' ? -1 : GSM_ALPHABET.indexOf(c);
            septets[i] = index >= 0 ? index : GSM_ALPHABET.indexOf('?');
        }
        return septets;
    }

    /** Packs 7-bit values into octets, least significant bits first. */
    private static byte[] pack(int[] septets) {
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int index = bit / 8;
            int shift = bit % 8;
            out[index] |= (byte) (septets[i] << shift);
            if (shift > 1) {
                out[index + 1] |= (byte) (septets[i] >> (8 - shift));
            }
        }
        return out;
    }
}
