package kz.prilano.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses the dates the CSP hands out as text (GMT, "dd.MM.yyyy HH:mm:ss").
 */
public class DateUtils {

    private static final DateUtils INSTANCE = new DateUtils();

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    public Date stringToDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(date.trim());
    }
}
