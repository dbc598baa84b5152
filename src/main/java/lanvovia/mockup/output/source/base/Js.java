package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * JavaScript出力。
 */
public class Js extends Output {

	/**
	 * ファイルイメージの作成。
	 * @return ファイルイメージ。
	 */
	protected String	getFileByte() {
		// Returns the source of the JavaScript resource page. It follows the same pattern as Css,
		// but with the alias lanvovia.js.na and the type text/javascript. Some generated javadoc
		// lines still say css (the alias and content-type return notes), while the code returns
		// the js values. The date and stream come from the static lanvovia_js instance. Opening
		// errors are wrapped in PageException, which the generated comments say shows the browser
		// a 500. Direct input requests get 403. History is neither cleared nor added to.
		return "package #1.#x;\n\nimport lanvovia.*;\nimport lanvovia.supervisor.*;\nimport java.io.*;\n\n" +
		"/**\n * JavaScript出力。\n */\npublic class Js extends #1.SuperPage implements Downloadable {\n" +
		"\tprivate static final long serialVersionUID = 1L;\n" +
		"\tprivate static final lanvovia.mockup.js.lanvovia_js\tjs =\n" +
		"\t\tnew lanvovia.mockup.js.lanvovia_js();\n\n" +
		"\t/**\n\t * コンストラクタ。\n\t */\n\tpublic Js() {\n\t\tsuper();\n\t\ttry {\n" +
		"\t\t\tsetInitialized( true );\n\t\t}\n\t\tcatch( Exception e ) {\n" +
		"\t\t\tOption.debug( e );\n\t\t}\n\t}\n" +
		"\t/**\n\t * ページIDの取得。\n\t * @return ページID。\n\t */\n" +
		"\tpublic PageID getID() {\n\t\treturn PageType.LANVOVIA_JS;\n\t}\n" +
		"\t/**\n" +
		"\t * ブラウザに403を返す。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @param fw デフォルト遷移先。\n" +
		"\t * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic Forward inputMain( RequestParameter req, Forward fw ) throws PageException {\n" +
		"\t\treturn new Forward( 403 );\n" +
		"\t}\n" +
		"\tpublic boolean isHistoryClear() { return false; }\n" +
		"\tpublic boolean isAllowHistoryAdd() { return false; }\n" +
		"\t/**\n" +
		"\t * 別名URI設定。\n" +
		"\t * @return lanvovia.css.na\n" +
		"\t */\n" +
		"\tpublic String getAliasURI() {\n" +
		"\t\treturn \"lanvovia.js.na\";\n" +
		"\t}\n" +
		"\t/**\n" +
		"\t * 初回outputの呼び出しメイン処理。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic void firstOutputMain( RequestParameter req ) throws PageException{}\n" +
		"\t/**\n" +
		"\t * 出力情報の設定を行う。\n" +
		"\t * @param from 遷移元ページ。直接呼ばれている場合はnullです。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @return 出力ページ。\n" +
		"\t * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic Page outputMain( Page from, RequestParameter req ) throws PageException {\n" +
		"\t\treturn this;\n" +
		"\t}\n" +
		"\t/**\n" +
		"\t * 出力コンテントタイプ。\n" +
		"\t * @return text/css\n" +
		"\t */\n" +
		"\tpublic String getContentType() {\n" +
		"\t\treturn \"text/javascript\";\n" +
		"\t}\n" +
		"\t/**\n" +
		"\t * 更新日。\n" +
		"\t * @return 更新日。\n" +
		"\t */\n" +
		"\tpublic HTTPDate getLastModified() {\n" +
		"\t\treturn js.getDate();\n" +
		"\t}\n" +
		"\t/**\n" +
		"\t * 出力内容の取得。\n" +
		"\t * @return ストリーム。\n" +
		"\t * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic InputStream getInputStream() throws PageException {\n" +
		"\t\ttry {\n" +
		"\t\t\treturn js.getInputStream( getCharset() );\n" +
		"\t\t}\n" +
		"\t\tcatch( Exception e ) {\n" +
		"\t\t\tthrow new PageException( e );\n" +
		"\t\t}\n" +
		"\t}\n}\n\n";
	}
}
