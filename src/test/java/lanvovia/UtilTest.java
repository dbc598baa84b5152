package lanvovia;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.*;

import org.junit.Test;

import lanvovia.ajax.JSON;

public class UtilTest {
    @Test
    public void encode() throws Exception {
	assertEquals("/a%20b%C3%A9?x=1&y=%41#f",URIValue.encode("/a b\u00e9?x=1&y=%41#f",null));
	assertEquals("%25zz%25",URIValue.encode("%zz%","UTF-8"));
	assertEquals("a?b=1&amp;c=2&amp;d",URIValue.encode("a?b=1&c=2&amp;d","utf-8",true));
	assertEquals("%E3%81%82",URIValue.encode("\u3042","utf-8"));
    }

    @Test
    public void httpDate() throws Exception {
	String s="Sun, 06 Nov 1994 08:49:37 GMT";
	HTTPDate d=new HTTPDate(s);
	assertEquals(s,d.toString());
	HTTPDate a=new HTTPDate(new Date(784111777000L)),b=new HTTPDate(new Date(784111777999L));
	assertEquals(0,a.compareTo(b));
	assertEquals(a,b);
	assertEquals(0,d.compareTo(a));
	assertTrue(a.compareTo(new HTTPDate(new Date(784111778000L)))<0);
	try{
	    new HTTPDate("yesterday");
	    fail();
	}
	catch(ParseException e){}
    }

    @Test
    public void json(){
	LinkedHashMap<String,Object> m=new LinkedHashMap<>();
	m.put("s","a\"b\nc\\");
	m.put("l",Arrays.asList(1,true,null,"x"));
	m.put("a",new int[]{1,2});
	m.put("e",new HashMap<>());
	assertEquals("{\"s\":\"a\\\"b\\nc\\\\\",\"l\":[1,true,null,\"x\"],\"a\":[1,2],\"e\":{}}",
	    new JSON(m).toString());
	assertEquals("null",new JSON(null).toString());
	assertEquals("2.5",new JSON(2.5).toString());
	assertEquals("\"\\u0001\"",new JSON("\u0001").toString());
    }
}
