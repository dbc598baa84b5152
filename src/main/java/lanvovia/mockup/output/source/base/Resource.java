/*
 * Returns the source of a page class that streams a resource named by the request path. The
 * generated outputMain must run before getContentType and getInputStream, since both read the
 * file_name field it sets. The last-modified date comes from the modification time of the file
 * Version.getJarPath returns, so every resource reports the same date.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * Carries the template only, and getFileByte is its single override.
 */
public class Resource extends Output {
	/** {@inheritDoc} */
	protected String getFileByte() {
		// In the generated outputMain, the resource name is the parent of the request path with
		// one leading slash removed. For example, the path /img/logo.png/lanvovia.resource.na
		// gives img/logo.png. That name selects the MIME type through MimeType and the stream
		// through Version.getResource, and any exception from the latter is rethrown as
		// PageException. Direct input is always refused with a 403 Forward, and the alias URI
		// returned is lanvovia.resource.na.
		return 
				"package #1.#x;\n"+
				"\nimport lanvovia.*;"+
				"\nimport lanvovia.supervisor.*;"+
				"\nimport java.io.*;"+
				"\nimport java.net.*;"+
				"\nimport java.util.*;"+
				"\n"+
				"\n/**"+
				"\n * リソース出力。"+
				"\n */"+
				"\npublic class Resource extends #1.SuperPage implements Downloadable {"+
				"\n	private static final long serialVersionUID = 1L;"+
				"\n"+
				"\n	/**"+
				"\n	 * コンストラクタ。"+
				"\n	 */"+
				"\n	public Resource() {"+
				"\n		super();"+
				"\n		try {"+
				"\n			setInitialized( true );"+
				"\n		}"+
				"\n		catch( Exception e ) {"+
				"\n			Option.debug( e );"+
				"\n		}"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ページIDの取得。"+
				"\n	 * @return ページID。"+
				"\n	 */"+
				"\n	public PageID getID() {"+
				"\n		return PageType.LANVOVIA_RESOURCE;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * ブラウザに403を返す。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @param fw デフォルト遷移先。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public Forward inputMain( RequestParameter req, Forward fw ) throws PageException {"+
				"\n		return new Forward( 403 );"+
				"\n	}"+
				"\n	public boolean isHistoryClear() { return false; }"+
				"\n	public boolean isAllowHistoryAdd() { return false; }"+
				"\n	/**"+
				"\n	 * 別名URI設定。"+
				"\n	 * @return lanvovia.css.na"+
				"\n	 */"+
				"\n	public String getAliasURI() {"+
				"\n		return \"lanvovia.resource.na\";"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 初回outputの呼び出しメイン処理。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public void firstOutputMain( RequestParameter req ) throws PageException{}"+
				"\n"+
				"\n	private String file_name;"+
				"\n"+
				"\n	/**"+
				"\n	 * 出力情報の設定を行う。"+
				"\n	 * @param from 遷移元ページ。直接呼ばれている場合はnullです。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @return 出力ページ。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public Page outputMain( Page from, RequestParameter req ) throws PageException {"+
				"\n		file_name = new File( req.getRelativeURI().getPath() ).getParent();"+
				"\n		if ( file_name.charAt( 0 ) == '/' )	file_name = file_name.substring( 1 );"+
				"\n		return this;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 出力コンテントタイプ。"+
				"\n	 * @return text/css"+
				"\n	 */"+
				"\n	public String getContentType() {"+
				"\n		return MimeType.getMimeType( file_name );"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 更新日。"+
				"\n	 * @return 更新日。"+
				"\n	 */"+
				"\n	public HTTPDate getLastModified() {"+
				"\n		return new HTTPDate( new Date( Version.getJarPath().lastModified() ) );"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 出力内容の取得。"+
				"\n	 * @return ストリーム。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public InputStream getInputStream() throws PageException {"+
				"\n		try {"+
				"\n			return Version.getResource( file_name );"+
				"\n		}"+
				"\n		catch( Exception e ) {"+
				"\n			throw new PageException( e );"+
				"\n		}"+
				"\n	}"+
				"\n}"+
				"\n"+
				"\n";
	}
}
