/*
 * Runs the generator into a temporary folder, then checks that seven base classes are written,
 * that none holds any of four marker strings, and that the page-type class names the HelloWorld
 * page.
 */
package lanvovia.mockup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorTest {
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    @Test
    public void writesBaseClasses() throws Exception {
	File root=tmp.getRoot();
	Generator.main(new String[]{root.getPath(),"example","Top","HelloWorld"});
	String pt="";
	for(String n:new String[]{"Css","Js","Json","FormJson","PageLoader","PageType","Resource"}){
	    File f=new File(root,"example/base/"+n+".java");
	    assertTrue(n,f.isFile());
	    String s=Files.readString(f.toPath());
	    // None of these markers may remain in any generated file.
	    for(String m:new String[]{"#1","#x","#2","#3"})assertFalse(n+m,s.contains(m));
	    if(n.equals("PageType"))pt=s;
	}
	assertTrue(pt.contains("HELLO_WORLD("));
	assertTrue(pt.contains("new example.HelloWorld()"));
    }
}
