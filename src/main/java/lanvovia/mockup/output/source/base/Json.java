/*
 * Produces, as one Java source string, an abstract page class that answers asynchronous requests
 * with a JSON body. The outer class only overrides getFileByte from Output, and all the logic
 * lives in the returned text. In the generated class, outputMain( Page, RequestParameter ) picks
 * the data to send and reads the User-Agent header. getContentType and getInputStream read the
 * fields that outputMain sets, so their results depend on it having run first for the current
 * request.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * Supplies the template text through getFileByte and holds no state of its own.
 */
public class Json extends Output {
	/** {@inheritDoc} */
	protected String getFileByte() {
		// The same text is returned on every call. In the generated outputMain, the data source is
		// chosen in this order. First comes an Ajax-queued entry named by the
		// Supervisor.A_AJAX_KEY parameter. Next is a non-null result of the subclass's abstract
		// outputMain( req ), wrapped in JSON. Last is an Ajax entry named by the key parameter. If
		// none applies, it returns before the User-Agent check with data left null, so
		// getInputStream sends {}. A User-Agent containing Opera switches the content type to
		// text/html. Direct input always gets a 403 Forward.
		return 
				"package #1.#x;\n"+
				"\nimport lanvovia.*;"+
				"\nimport lanvovia.supervisor.*;"+
				"\nimport lanvovia.ajax.*;"+
				"\nimport java.io.*;"+
				"\n\n/**"+
				"\n * JSON非同期通信。"+
				"\n */"+
				"\npublic abstract class Json extends #1.SuperPage implements Downloadable {"+
				"\n	private static final long serialVersionUID = 1L;"+
				"\n"+
				"\n	/**"+
				"\n	 * クライアントの取得キーを表すパラメータ。"+
				"\n	 */"+
				"\n	protected static final String	KEY = \"key\";"+
				"\n	private boolean	opera_f = false;"+
				"\n	private JSON	data;"+
				"\n	/**"+
				"\n	 * コンストラクタ。"+
				"\n	 */"+
				"\n	public Json() {"+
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
				"\n		return PageType.LANVOVIA_JSON;"+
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
				"\n	 * @return lanvovia.json.na"+
				"\n	 */"+
				"\n	public String getAliasURI() {"+
				"\n		return \"lanvovia.json.na\";"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 出力情報のハンドリングを行う。"+
				"\n	 * リクエストに応じて、固定のレスポンスを生成したい時はnull以外を返して下さい。"+
				"\n	 * nullを返すと、Ajaxクラスにキューイングされたものを使用します。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @return レスポンスするインスタンス。null可。"+
				"\n	 */"+
				"\n	protected abstract Serializable outputMain( RequestParameter req ) throws PageException;"+
				"\n	/**"+
				"\n	 * 初回outputの呼び出しメイン処理。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public void firstOutputMain( RequestParameter req ) throws PageException{}"+
				"\n	/**"+
				"\n	 * 出力情報の設定を行う。"+
				"\n	 * @param from 遷移元ページ。直接呼ばれている場合はnullです。"+
				"\n	 * @param req リクエスト内容。"+
				"\n	 * @return 出力ページ。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public Page outputMain( Page from, RequestParameter req ) throws PageException {"+
				"\n		data = null;"+
				"\n		RequestItem	ajax = req.getItem( Supervisor.A_AJAX_KEY );"+
				"\n		if ( ajax != null ) {"+
				"\n			data = Ajax.get( req.getSession(), ajax.getValue( 0 ) );"+
				"\n		}"+
				"\n		else {"+
				"\n			Serializable	spot = outputMain( req );"+
				"\n			if ( spot != null ) {"+
				"\n				data = new JSON( spot );"+
				"\n			}"+
				"\n			else {"+
				"\n				RequestItem	item = req.getItem( KEY );"+
				"\n				if ( item == null )	return this;"+
				"\n				data = Ajax.get( req.getSession(), item.getValue( 0 ) );"+
				"\n			}"+
				"\n		}"+
				"\n		String[]	ua = req.getHeader( \"User-Agent\" );"+
				"\n		if ( ua != null ) {"+
				"\n			opera_f = ua[0].indexOf( \"Opera\" ) != -1;"+
				"\n		}"+
				"\n		return this;"+
				"\n	}"+
				"\n	/**"+
				"\n	 * 出力コンテントタイプ。"+
				"\n	 * @return text/javascript+json; charset=utf-8"+
				"\n	 */"+
				"\n	public String getContentType() {"+
				"\n		return opera_f?"+
				"\n			\"text/html; charset=utf-8\":"+
				"\n			\"text/javascript+json; charset=utf-8\";"+
				"\n	}"+
				"\n"+
				"\n	/**"+
				"\n	 * キャッシュ禁止指定。"+
				"\n	 * @return false:ブラウザキャッシュを許可します。"+
				"\n	 */"+
				"\n	public boolean isNoCache() { return true; }"+
				"\n"+
				"\n	/**"+
				"\n	 * 出力内容の取得。"+
				"\n	 * @return ストリーム。"+
				"\n	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。"+
				"\n	 */"+
				"\n	public InputStream getInputStream() throws PageException {"+
				"\n		String	ret = \"{}\";"+
				"\n		if ( data != null ) {"+
				"\n			ret = data.toString();"+
				"\n		}"+
				"\n		try {"+
				"\n			return new ByteArrayInputStream( ret.getBytes( \"utf-8\" ) );"+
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
