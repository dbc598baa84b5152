/*
 * Turns the held value into JSON text on every toString call; nothing is cached. write dispatches
 * on the value's runtime type and recurses into maps, collections and arrays through list. Any
 * other object is written as its quoted toString. Map keys go through String.valueOf, so a null
 * key becomes the quoted text "null".
 */
package lanvovia.ajax;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * A value written as JSON text.
 */
public class JSON implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Serializable value;

    /** @param value null, CharSequence, Number, Boolean, Map, Collection, array or any object. */
    public JSON(Serializable value){
	this.value=value;
    }
    /** @return the JSON text. */
    public String toString(){
	StringBuilder b=new StringBuilder();
	write(b,value);
	return b.toString();
    }
    private static void write(StringBuilder b,Object o){
	// null is appended as the bare word null, and numbers and booleans as their own toString.
	if(o==null || o instanceof Number || o instanceof Boolean)b.append(o);
	else if(o instanceof Map<?,?> m){
	    char s='{';
	    for(Map.Entry<?,?> e:m.entrySet()){
		quote(b.append(s),String.valueOf(e.getKey()));
		write(b.append(':'),e.getValue());
		s=',';
	    }
	    // If s is still '{', the map was empty, so "{}" is written; otherwise the brace came
	    // before the first key and only "}" is added.
	    b.append(s=='{' ? "{}":"}");
	}
	else if(o instanceof Collection<?> c)list(b,c.toArray());
	else if(o.getClass().isArray()){
	    // Reflection boxes each element, so primitive arrays such as int[] share list with
	    // Object[].
	    Object[] a=new Object[Array.getLength(o)];
	    for(int i=0;i<a.length;i++)a[i]=Array.get(o,i);
	    list(b,a);
	}
	else quote(b,o.toString());
    }
    private static void list(StringBuilder b,Object[] a){
	b.append('[');
	for(int i=0;i<a.length;i++)write(i>0 ? b.append(','):b,a[i]);
	b.append(']');
    }
    private static void quote(StringBuilder b,String s){
	b.append('"');
	for(char c:s.toCharArray()){
	    // The index in the first string picks the escape letter at the same index in the second,
	    // e.g. newline at 2 becomes \n.
	    int i="\"\\\n\r\t\b\f".indexOf(c);
	    if(i>=0)b.append('\\').append("\"\\nrtbf".charAt(i));
	    else if(c<0x20)b.append(String.format("\\u%04x",(int)c));
	    else b.append(c);
	}
	b.append('"');
    }
}
