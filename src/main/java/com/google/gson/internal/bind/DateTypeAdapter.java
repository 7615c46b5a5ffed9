/*
 * Converts java.util.Date values to and from JSON strings, and supplies a factory that builds an
 * adapter only for the exact Date type. Reading tries each stored DateFormat in list order and, if
 * none accepts the text, falls back to a hand-written ISO 8601 parser. Writing always formats with
 * list entry 0, which is also the first format read tries. Both directions lock the adapter while
 * using the shared list because DateFormat instances are not thread-safe.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.n_2;
import com.google.gson.o_2;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import dates.IsoDateUtil;
import reflect.TypeRef;
import stream.TokenReader;
import stream.TokenType;
import stream.TokenWriter;

public final class DateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public final <T> TypeAdapter<T> create(Gson gson, TypeRef<T> typeRef) {
            // The raw type must equal Date exactly, so subclasses such as java.sql.Date get no
            // adapter here; returning null lets Gson ask the next factory.
            if (typeRef.rawType == Date.class) {
                return (TypeAdapter<T>) new DateTypeAdapter();
            }
            return null;
        }
    };

    public final ArrayList dateFormats;

    public DateTypeAdapter() {
        this.dateFormats = new ArrayList();
        Locale locale = Locale.US;
        this.dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
        // The default-locale format is added only when the default locale differs from US, so a US
        // device does not get two identical entries.
        if (!Locale.getDefault().equals(locale)) {
            this.dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
        }
        if (n_2.a >= 9) {
            this.dateFormats.add(new SimpleDateFormat("MMM d, yyyy h:mm:ss a", locale));
        }
    }

    @Override
    public final Date read(TokenReader reader) throws IOException {
        String str;
        if (reader.peekToken() == TokenType.NULL) {
            reader.skipNull();
            return null;
        }
        String value = reader.readString();
        synchronized (this) {
            Iterator it = this.dateFormats.iterator();
            while (true) {
                str = null;
                if (!it.hasNext()) {
                    break;
                }
                // The first format whose parse succeeds decides the result; a ParseException just
                // moves on to the next entry.
                try {
                    return ((DateFormat) it.next()).parse(value);
                } catch (ParseException unused) {
                }
            }
            // None of the formats matched; parse the value as an ISO 8601 date
            ParsePosition position = new ParsePosition(0);
            try {
                // Fields are read at fixed widths with optional separators: year four characters,
                // an optional '-', month two, an optional '-', day two. Both "yyyy-MM-dd" and
                // "yyyyMMdd" are therefore accepted; in the dashed form the year spans 0–4, the
                // month 5–7 and the day 8–10.
                int offset = position.getIndex();
                int yearEnd = offset + 4;
                int year = IsoDateUtil.parseNumber(offset, yearEnd, value);
                if (IsoDateUtil.hasCharAt(value, yearEnd, '-')) {
                    yearEnd++;
                }
                int monthEnd = yearEnd + 2;
                int month = IsoDateUtil.parseNumber(yearEnd, monthEnd, value);
                if (IsoDateUtil.hasCharAt(value, monthEnd, '-')) {
                    monthEnd++;
                }
                offset = monthEnd + 2;
                int day = IsoDateUtil.parseNumber(monthEnd, offset, value);
                boolean hasTime = IsoDateUtil.hasCharAt(value, offset, 'T');
                // A date with no 'T' and nothing after the day needs no zone indicator and is
                // built at midnight in the default time zone; Calendar months are zero-based,
                // hence month - 1.
                if (!hasTime && value.length() <= offset) {
                    Calendar calendar = new GregorianCalendar(year, month - 1, day);
                    position.setIndex(offset);
                    return calendar.getTime();
                }
                int hour = 0;
                int minutes = 0;
                int seconds = 0;
                int millis = 0;
                // Hours and minutes follow 'T' at two characters each, with optional ':'
                // separators; if the text after the minutes is missing or starts a zone indicator,
                // seconds and milliseconds stay 0.
                if (hasTime) {
                    offset++;
                    int hourEnd = offset + 2;
                    hour = IsoDateUtil.parseNumber(offset, hourEnd, value);
                    if (IsoDateUtil.hasCharAt(value, hourEnd, ':')) {
                        hourEnd++;
                    }
                    int minuteEnd = hourEnd + 2;
                    minutes = IsoDateUtil.parseNumber(hourEnd, minuteEnd, value);
                    if (IsoDateUtil.hasCharAt(value, minuteEnd, ':')) {
                        minuteEnd++;
                    }
                    offset = minuteEnd;
                    char next;
                    if (value.length() > offset && (next = value.charAt(offset)) != 'Z'
                            && next != '+' && next != '-') {
                        int secondsEnd = offset + 2;
                        seconds = IsoDateUtil.parseNumber(offset, secondsEnd, value);
                        // Leap seconds are clamped to 59
                        if (seconds > 59 && seconds < 63) {
                            // Only values 60 to 62 are clamped; 63 and above reach the non-lenient
                            // calendar, which rejects them.
                            seconds = 59;
                        }
                        offset = secondsEnd;
                        if (IsoDateUtil.hasCharAt(value, offset, '.')) {
                            offset++;
                            // The scan starts one past the first fraction digit and stops at the
                            // first non-digit or at the end, so offset later skips every fraction
                            // digit, including those beyond three.
                            int fractionEnd = offset + 1;
                            while (true) {
                                if (fractionEnd >= value.length()) {
                                    fractionEnd = value.length();
                                    break;
                                }
                                char digit = value.charAt(fractionEnd);
                                if (digit < '0' || digit > '9') {
                                    break;
                                }
                                fractionEnd++;
                            }
                            // Only the first three fraction digits are used as milliseconds
                            int parseEnd = Math.min(fractionEnd, offset + 3);
                            millis = IsoDateUtil.parseNumber(offset, parseEnd, value);
                            int digits = parseEnd - offset;
                            // Short fractions are scaled to milliseconds: ".5" gives 5 × 100 =
                            // 500, ".12" gives 12 × 10 = 120, and ".123456" reads only "123",
                            // giving 123.
                            if (digits == 1) {
                                millis *= 100;
                            } else if (digits == 2) {
                                millis *= 10;
                            }
                            offset = fractionEnd;
                        }
                    }
                }
                if (value.length() <= offset) {
                    throw new IllegalArgumentException("No time zone indicator");
                }
                char indicator = value.charAt(offset);
                TimeZone timeZone = IsoDateUtil.UTC;
                int zoneEnd;
                if (indicator == 'Z') {
                    zoneEnd = offset + 1;
                } else if (indicator == '+' || indicator == '-') {
                    // The whole rest of the string is taken as the offset, and a short form such
                    // as "+05" is padded to "+0500".
                    String zoneText = value.substring(offset);
                    if (zoneText.length() < 5) {
                        zoneText = zoneText + "00";
                    }
                    zoneEnd = offset + zoneText.length();
                    // A zero offset keeps the preset UTC zone. Any other offset is looked up as a
                    // "GMT" id and must resolve to that same id, with or without colons; an
                    // unknown id resolves to plain GMT and so fails. For example "+0530" resolves
                    // to "GMT+05:30", which matches "GMT+0530" once the colon is removed.
                    if (!"+0000".equals(zoneText) && !"+00:00".equals(zoneText)) {
                        String zoneId = "GMT" + zoneText;
                        timeZone = TimeZone.getTimeZone(zoneId);
                        String resolvedId = timeZone.getID();
                        if (!resolvedId.equals(zoneId) && !resolvedId.replace(":", "").equals(zoneId)) {
                            throw new IndexOutOfBoundsException("Mismatching time zone indicator: "
                                    + zoneId + " given, resolves to " + timeZone.getID());
                        }
                    }
                } else {
                    throw new IndexOutOfBoundsException("Invalid time zone indicator '" + indicator + "'");
                }
                // The calendar is non-lenient, so an out-of-range field such as month 13 or day 32
                // makes getTime throw IllegalArgumentException, which is caught below instead of
                // rolling over into the next month.
                Calendar calendar = new GregorianCalendar(timeZone);
                calendar.setLenient(false);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minutes);
                calendar.set(Calendar.SECOND, seconds);
                calendar.set(Calendar.MILLISECOND, millis);
                position.setIndex(zoneEnd);
                return calendar.getTime();
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                // Any index or argument error above becomes a ParseException with the quoted input
                // and the original message, or the exception class name if the message is empty.
                // It is rethrown wrapped together with the raw value.
                if (value != null) {
                    str = "\"" + value + "\"";
                }
                String message = e.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "(" + e.getClass().getName() + ")";
                }
                ParseException parseException = new ParseException("Failed to parse date [" + str + "]: " + message, position.getIndex());
                parseException.initCause(e);
                throw new o_2(value, parseException);
            }
        }
    }

    @Override
    public final void write(TokenWriter writer, Date date) throws IOException {
        // A null Date is written as JSON null; otherwise the format at index 0 produces the
        // string, under the same lock that read uses.
        synchronized (this) {
            if (date == null) {
                writer.writeNull();
            } else {
                writer.writeString(((DateFormat) this.dateFormats.get(0)).format(date));
            }
        }
    }
}
