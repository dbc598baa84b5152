package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * AJAX の Form通信。
 */
public class FormJson extends Output {

	/**
	 * ファイルイメージの作成。
	 * @return ファイルイメージ。
	 */
	protected String	getFileByte() {
		// Returns the source of an AJAX form-reply page. Its outputMain dereferences "from", and
		// the generated comments say "from" is null when the page is called directly, so that case
		// fails. The reply is an HTML body with one script that calls parent.lanvovia_form_ok
		// with the sender's unique key. The key goes into a single-quoted JavaScript string.
		// Escapes are doubled because they sit in a string that itself writes Java source, so
		// "\\r\\n" is emitted as "\r\n" in the generated code. The charset is fixed at UTF-8. The
		// alias is null, so no alias URI is set. The script tag is created in a field initializer,
		// which runs before the constructor calls init(), so init() can place it in the head.
		return "package #1.#x;\n\nimport lanvovia.*;\nimport lanvovia.supervisor.*;\n" +
		"import lanvovia.ajax.*;\nimport lanvovia.tag.*;\nimport lanvovia.tag.form.*;\n\n" +
		"/**\n * AJAX の Form通信。\n */\npublic class FormJson extends #1.SuperPage {\n" +
		"\tprivate static final long serialVersionUID = 1L;\n" +
		"\tprivate Tag\tscript = new Tag( \"script\", false );\n\n" +
		"\t/**\n\t * コンストラクタ。\n\t */\n" +
		"\tpublic FormJson() {\n\t\tsuper();\n\t\tinit();\n" +
		"\t\tscript.setAttribute( new Attribute( \"type\", \"text/javascript\" ) );\n\t}\n\n" +
		"\t/**\n\t * 初期化。\n\t */\n" +
		"\tpublic void init(){\n\t\tclear();\n\t\ttry {\n" +
		"\t\t\tTag\thtml = new Tag( \"html\", false );\n" +
		"\t\t\tTag\thead = new Tag( \"head\", false );\n" +
		"\t\t\thead.addHTMLPart( script );\n" +
		"\t\t\tTag\tbody = new Tag( \"body\", false );\n" +
		"\t\t\thtml.addHTMLPart( head, body );\n" +
		"\t\t\tsetMainTag( html );\n" +
		"\t\t\tsetDoctype( false, null );\n" +
		"\t\t\tsuper.init();\n" +
		"\t\t\tsetInitialized( true );\n\t\t}\n" +
		"\t\tcatch( Exception e ) {\n" +
		"\t\t\tOption.debug( e );\n\t\t}\n\t}\n\n" +
		"\t/**\n\t * ページIDの取得。\n\t * @return ページID。\n\t */\n" +
		"\tpublic PageID getID() {\n\t\treturn PageType.LANVOVIA_FORM_JSON;\n\t}\n\n" +
		"\t/**\n" +
		"\t * 別名URI設定。nullを返すと別名は設定しません。\n" +
		"\t * @return URI。\n" +
		"\t */\n" +
		"\tpublic String getAliasURI() {\n" +
		"\t\treturn null;\n" +
		"\t}\n\n" +
		"\t/**\n" +
		"\t * ブラウザに403を返す。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @param fw デフォルト遷移先。\n" +
		"\t * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic Forward inputMain( RequestParameter req, Forward fw ) throws PageException {\n" +
		"\t\treturn new Forward( 403 );\n" +
		"\t}\n\n" +
		"\tpublic boolean isHistoryClear() { return false; }\n" +
		"\tpublic boolean isAllowHistoryAdd() { return false; }\n" +
		"\tpublic String getCharset() { return \"UTF-8\"; }\n\n" +
		"\t/**\n" +
		"\t * 初回outputの呼び出しメイン処理。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @exception PageException 処理の継続が不可能" +
		"(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic void firstOutputMain( RequestParameter req ) throws PageException {\n" +
		"\t}\n\n" +
		"\t/**\n" +
		"\t * 出力情報の設定を行う。\n" +
		"\t * @param from 遷移元ページ。直接呼ばれている場合はnullです。\n" +
		"\t * @param req リクエスト内容。\n" +
		"\t * @return 出力ページ。\n" +
		"\t * @exception PageException 処理の継続が不可能" +
		"(ブラウザには500を返す)。\n" +
		"\t */\n" +
		"\tpublic Page outputMain( Page from, RequestParameter req ) throws PageException {\n" +
		"\t\tStringBuilder\tbuf = new StringBuilder( \"<!--\\r\\n\" );\n" +
		"\t\tbuf = buf.append( \"parent.lanvovia_form_ok('\" );\n" +
		"\t\tbuf = buf.append( from.getUniqueKey() );\n" +
		"\t\tbuf = buf.append( \"');\" );\n" +
		"\t\tbuf = buf.append( \"\\r\\n-->\" );\n" +
		"\t\tscript.setValueString( buf.toString() );\n" +
		"\t\treturn this;\n\t}\n}\n\n";
	}
}
