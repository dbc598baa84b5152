package lanvovia.mockup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A template of one generated Java source file.
 */
public abstract class Output {
    /**
     * The template text with the markers #1 (package), #x (sub-package), #2 and #3.
     * @return the source text.
     */
    protected abstract String getFileByte();

    /**
     * Writes dir/pkg-path/sub/SimpleClassName.java in UTF-8 with the markers replaced.
     * @return the written file.
     */
    public File write(File dir, String pkg, String sub, String p2, String p3) throws IOException {
	File f=new File(dir,pkg.replace('.','/')+"/"+sub+"/"+getClass().getSimpleName()+".java");
	f.getParentFile().mkdirs();
	String s=getFileByte().replace("#1",pkg).replace("#x",sub).replace("#2",p2).replace("#3",p3);
	Files.write(f.toPath(),s.getBytes(StandardCharsets.UTF_8));
	return f;
    }
}
