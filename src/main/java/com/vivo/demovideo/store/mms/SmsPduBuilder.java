package com.vivo.demovideo.store.mms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds a 3GPP SMS-DELIVER PDU (TS 23.040) as the modem would hand a received message to the
 * phone: no service centre address, the sender as originating address, the body in UCS2 and the
 * current time as the service centre time stamp.
 */
public class SmsPduBuilder {
    private static final int MTI_DELIVER = 0x00;
    // TP-MMS set means no more messages are waiting in the service centre.
    private static final int MMS_NO_MORE_MESSAGES = 0x04;
    private static final int TYPE_INTERNATIONAL = 0x91;
    private static final int TYPE_UNKNOWN = 0x81;
    private static final int DCS_UCS2 = 0x08;

    /**
     * isFirst marks the first of several messages still to come (TP-MMS clear: more messages
     * waiting); a message sent on its own passes false.
     */
    public static byte[] buildPdu(String address, String body, boolean isFirst) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SCA: length 0, no service centre address.
        pdu.write(0x00);
        pdu.write(isFirst ? MTI_DELIVER : MTI_DELIVER | MMS_NO_MORE_MESSAGES);
        // TP-OA: number of digits, type of address, digits as swapped semi-octets padded with F.
        String digits = address.startsWith("+") ? address.substring(1) : address;
        pdu.write(digits.length());
        pdu.write(address.startsWith("+") ? TYPE_INTERNATIONAL : TYPE_UNKNOWN);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = bcdDigit(digits.charAt(i));
            int high = i + 1 < digits.length() ? bcdDigit(digits.charAt(i + 1)) : 0x0F;
            pdu.write((high << 4) | low);
        }
        // TP-PID: plain short message; TP-DCS: UCS2, no message class.
        pdu.write(0x00);
        pdu.write(DCS_UCS2);
        writeTimeStamp(pdu, Calendar.getInstance());
        // TP-UDL: for UCS2 the number of octets in TP-UD.
        byte[] userData = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(userData.length);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }

    private static int bcdDigit(char c) {
        switch (c) {
            case '*':
                return 0x0A;
            case '#':
                return 0x0B;
            default:
                return c - '0';
        }
    }

    /**
     * TP-SCTS: year, month, day, hour, minute, second and time zone (quarter hours, sign in bit 3
     * of the high digit), each as two swapped semi-octets.
     */
    private static void writeTimeStamp(ByteArrayOutputStream pdu, Calendar time) {
        pdu.write(swappedSemiOctets(time.get(Calendar.YEAR) % 100));
        pdu.write(swappedSemiOctets(time.get(Calendar.MONTH) + 1));
        pdu.write(swappedSemiOctets(time.get(Calendar.DAY_OF_MONTH)));
        pdu.write(swappedSemiOctets(time.get(Calendar.HOUR_OF_DAY)));
        pdu.write(swappedSemiOctets(time.get(Calendar.MINUTE)));
        pdu.write(swappedSemiOctets(time.get(Calendar.SECOND)));
        int quarters = TimeZone.getDefault().getOffset(time.getTimeInMillis()) / (15 * 60 * 1000);
        int zone = swappedSemiOctets(Math.abs(quarters));
        pdu.write(quarters < 0 ? zone | 0x08 : zone);
    }

    private static int swappedSemiOctets(int value) {
        return ((value % 10) << 4) | (value / 10);
    }
}
