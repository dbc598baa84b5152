/*
 * Returns the source of an enum that implements PageID, with each constant wrapping an int id. Its
 * static init fetches the factory from PageLoader, so PageLoader.init has to run first. init ends
 * by calling start on that factory. Any exception raised along the way goes to Option.debug and is
 * not rethrown.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * Supplies only the enum template through getFileByte.
 */
public class PageType extends Output {
	/** {@inheritDoc} */
	protected String getFileByte() {
		// In the generated text, getPageID looks ids up in a static HashMap that this template
		// declares empty. An id with no entry yields null. isSame compares the given page's ID
		// with this constant by reference, which works because enum constants are singletons.
		return 
				"package #1.#x;\n"+
				"\nimport lanvovia.*;"+
				"\nimport lanvovia.supervisor.*;"+
				"\n\n/**"+
				"\n * ページ種別。"+
				"\n */"+
				"\npublic enum PageType implements PageID {"+
				"\n#2"+
				"\nprivate static final long serialVersionUID = 1L;"+
				"\nprivate static volatile java.util.HashMap<Integer,PageType>	map = new java.util.HashMap<Integer,PageType>();"+
				"\npublic static void init() {\n"+
				"try {\n"+
				"Page	page;\n"+
				"lanvovia.supervisor.PageFactory	pf = PageLoader.getPageFactory();\n"+
				"#3\n"+
				"pf.start();\n"+				
				"} catch( Exception e ) {\n"+
				"Option.debug( e );\n"+
				"}\n"+
				"}\n"+
				"\n	private int id;"+
				"\n	private PageType( int h ) {"+
				"\n		id = h;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ハッシュ値を返す。"+
				"\n	 * @return ハッシュ値。"+
				"\n	 */"+
				"\n	public int getID() {"+
				"\n		return id;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ページの比較。"+
				"\n	 * @param p 比較ページ。"+
				"\n	 * @return true:同一ページ、false:異なるページ。"+
				"\n	 */"+
				"\n	public boolean isSame( lanvovia.Page p ) {"+
				"\n		return p.getID() == this;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ページファクトリーの取得。"+
				"\n	 * @return ページファクトリー。"+
				"\n	 */"+
				"\n	public PageFactory getPageFactory() {"+
				"\n		return PageLoader.getPageFactory();"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ページIDの取得。"+
				"\n	 * @param id ID値。"+
				"\n	 * @return ページID。無ければnull。"+
				"\n	 */"+
				"\n	public PageID getPageID( int id ) {"+
				"\n		return map.get( id );"+
				"\n	}"+
				"\n}"+
				"\n"+
				"\n";
	}
}
