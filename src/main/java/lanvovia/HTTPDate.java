package lanvovia;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date of an HTTP header (RFC 1123, GMT), compared to the second.
 */
public class HTTPDate implements Comparable<HTTPDate>, Serializable {
    private static final long serialVersionUID = 1L;
    private final long sec;

    /** @param d the date. */
    public HTTPDate(Date d){
	sec=Math.floorDiv(d.getTime(),1000);
    }
    /** @param s an RFC 1123 date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public HTTPDate(String s) throws ParseException {
	this(format().parse(s));
    }
    private static SimpleDateFormat format(){
	SimpleDateFormat f=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	return f;
    }
    /** @return the date in RFC 1123, GMT. */
    public String toString(){
	return format().format(new Date(sec*1000));
    }
    /** Compares to the second. */
    public int compareTo(HTTPDate o){
	return Long.compare(sec,o.sec);
    }
    /** Equal when the same second. */
    public boolean equals(Object o){
	return o instanceof HTTPDate && ((HTTPDate)o).sec==sec;
    }
    /** @return the hash of the second. */
    public int hashCode(){
	return Long.hashCode(sec);
    }
}
