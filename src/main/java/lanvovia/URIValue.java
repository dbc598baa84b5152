package lanvovia;

import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of the characters that may not stand in a URI.
 */
public class URIValue {
    private static final String KEEP="-._~:/?#[]@!$&'()*+,;=";

    /** Same as encode(uri, enc, false). */
    public static String encode(String uri,String enc) throws UnsupportedEncodingException {
	return encode(uri,enc,false);
    }
    /**
     * Encodes uri in charset enc (UTF-8 when null), keeping reserved characters and %xx;
     * with xml_f, &amp; becomes &amp;amp;.
     */
    public static String encode(String uri,String enc,boolean xml_f)
	throws UnsupportedEncodingException
    {
	if(enc==null)enc="UTF-8";
	StringBuilder b=new StringBuilder();
	for(int i=0;i<uri.length();){
	    int c=uri.codePointAt(i),n=Character.charCount(c);
	    if(c=='%')b.append(hex(uri,i+1) && hex(uri,i+2) ? "%":"%25");
	    else if(c=='&' && xml_f){
		b.append("&amp;");
		if(uri.startsWith("&amp;",i))n=5;
	    }
	    else if(c<128 && (Character.isLetterOrDigit(c) || KEEP.indexOf(c)>=0))b.appendCodePoint(c);
	    else for(byte x:new String(Character.toChars(c)).getBytes(enc)){
		b.append(String.format("%%%02X",x&0xff));
	    }
	    i+=n;
	}
	return b.toString();
    }
    private static boolean hex(String s,int i){
	return i<s.length() && Character.digit(s.charAt(i),16)>=0;
    }
}
