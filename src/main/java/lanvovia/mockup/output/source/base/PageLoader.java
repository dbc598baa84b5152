/*
 * Returns the source of a page factory kept as a single instance in a static field. Each call to
 * the static init replaces that instance. getPageFactory returns null until init has run at least
 * once.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * Emits the source of the generated PageLoader, the subclass of lanvovia.supervisor.PageFactory
 * that the generated pages obtain through getPageFactory.
 */
public class PageLoader extends Output {
	/** {@inheritDoc} */
	protected String getFileByte() {
		// In the generated code, the constructor passes stock_cnt and inc_cnt unchanged to the
		// PageFactory superclass. getNullPage builds a new DummyPage on every call rather than
		// reusing one.
		return 
				"package #1.#x;\n"+
				"\n"+
				"\n/**"+
				"\n * ページファクトリー。"+
				"\n */"+
				"\npublic class PageLoader extends lanvovia.supervisor.PageFactory {"+
				"\n	private static PageLoader pf = null;"+
				"\n"+
				"\n	/**"+
				"\n	 * コンストラクタ。"+
				"\n	 * 毎秒チェックを行い、各Pageインスタンスを事前に準備します。"+
				"\n	 * 各インスタンス数がstock_cntを下回ると、inc_cnt数追加します。"+
				"\n	 * @param stock_cnt 補充を開始する数。"+
				"\n	 * @param inc_cnt   10秒おきに補充する数。"+
				"\n	 */"+
				"\n	public PageLoader( int stock_cnt, int inc_cnt ) {"+
				"\n		super( stock_cnt, inc_cnt );"+
				"\n	}"+
				"\n"+
				"\n	/**"+
				"\n	 * nullページ(遷移元が無い時のページ)の取得。"+
				"\n	 * @return nullページ。"+
				"\n	 */"+
				"\n	public lanvovia.supervisor.NullPage getNullPage() {"+
				"\n		return new #1.DummyPage();"+
				"\n	}"+
				"\n"+
				"\n	/**"+
				"\n	 * 初期化。"+
				"\n	 * @param stock_cnt 補充を開始する数。"+
				"\n	 * @param inc_cnt   10秒おきに補充する数。"+
				"\n	 */"+
				"\n	public static void init( int stock_cnt, int inc_cnt ) {"+
				"\n		pf = new PageLoader( stock_cnt, inc_cnt );"+
				"\n	}"+
				"\n"+
				"\n	/**"+
				"\n	 * ページファクトリーの取得。"+
				"\n	 * @return ページファクトリー。"+
				"\n	 */"+
				"\n	public static lanvovia.supervisor.PageFactory getPageFactory() {"+
				"\n		return pf;"+
				"\n	}"+
				"\n}"+
				"\n"+
				"\n";
	}
}
