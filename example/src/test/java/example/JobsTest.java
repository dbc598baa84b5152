/*
 * Runs the example in Jetty and checks each of its jobs over HTTP. Each test calls start, which
 * may set system properties that Main.start copies into Gate's init parameters, then drives the
 * server with one HttpClient that keeps cookies and never follows redirects. send stores the
 * latest response in res, which header and the status assertions read, while find, action and ukey
 * scrape the form action and page key out of returned HTML. stop shuts the server down after every
 * test, so each test must call start first.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

import example.base.PageLoader;

/**
 * Each job of the example, run in Jetty and driven over HTTP.
 */
public class JobsTest {
    private Server server;
    private final CookieManager cookies=new CookieManager();
    /**
     * Not final: illegalRequestsReachOnIllegalRequest swaps in a client with no cookie handler to
     * send requests that carry no session.
     */
    private HttpClient client=client(cookies);
    private HttpResponse<byte[]> res;

    private static HttpClient client(CookieManager cookies) {
	// Redirects are not followed, so a 303 and its Location header stay visible to the tests.
	return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private void start(String... props) throws Exception {
	// Properties come as name, value pairs and must be set before Main.start reads them; the
	// finally block clears them even when start fails, so later tests get the defaults.
	for(int i=0;i<props.length;i+=2)System.setProperty(props[i], props[i+1]);
	try{
	    // Port 0 lets the server take a free port; Main.start stores the real one in Main.port,
	    // which send builds its URLs from.
	    server=Main.start(0);
	}
	finally{
	    for(int i=0;i<props.length;i+=2)System.clearProperty(props[i]);
	}
    }

    @After
    public void stop() throws Exception {
	server.stop();
    }

    /** Sends a request (a POST when body is not null) and returns the body as text. */
    private String send(String path, String body, String... headers) throws Exception {
	HttpRequest.Builder b=HttpRequest.newBuilder(URI.create("http://localhost:"+Main.port+path));
	for(int i=0;i<headers.length;i+=2)b.header(headers[i], headers[i+1]);
	if(body!=null){
	    b.header("Content-Type", "application/x-www-form-urlencoded");
	    b.POST(HttpRequest.BodyPublishers.ofString(body));
	}
	res=client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	// The body is decoded as UTF-8 as sent, so a gzipped answer is left for the caller to unpack
	// from res.body().
	return new String(res.body(), StandardCharsets.UTF_8);
    }

    private String get(String path, String... headers) throws Exception {
	return send(path, null, headers);
    }

    private String header(String name) {
	return res.headers().firstValue(name).orElse(null);
    }

    private static String find(String text, String regex) {
	Matcher m=Pattern.compile(regex).matcher(text);
	assertTrue(regex+" in "+text, m.find());
	return m.group(1);
    }

    private static String action(String html) {
	return "/"+find(html, "action=\"([^\"]+)\"");
    }

    private static String ukey(String html) {
	return find(html, "name=\"lanvovia_page_ukey\" value=\"([^\"]+)\"");
    }

    /** Gets Top and posts the name through its form. */
    private String hello(String stage, String name) throws Exception {
	String top=get(stage+"/index.html");
	// The name is not URL-encoded, so callers pass plain words; stage is a path prefix such as
	// /mss.a, or empty.
	return send(stage+action(top), "name="+name+"&lanvovia_page_ukey="+ukey(top));
    }

    @Test
    public void startServesTopWithRewrittenLinks() throws Exception {
	start();
	String top=get("/index.html");
	assertEquals(200, res.statusCode());
	assertEquals("text/html;charset=utf-8", header("Content-Type").replace(" ", "").toLowerCase());
	assertTrue(top, action(top).matches("/lvf\\.1\\.lvt\\.2\\.lvk\\.0\\.lvj\\.0\\.lvs\\.\\w+(;jsessionid=.*)?"));
	assertTrue(top.contains("href=\"lanvovia.css.na\"") && top.contains("src=\"lanvovia.js.na\""));
    }

    @Test
    public void formTransitionGreetsOrAsksAgain() throws Exception {
	start();
	assertTrue(hello("", "Alice").contains("<h1>Hello, Alice</h1>"));
	String again=hello("", "");
	assertTrue(again, again.contains("<title>Top</title>") && again.contains("Please enter a name."));
    }

    @Test
    public void prgRedirectsToOutputKeptForGets() throws Exception {
	start("prg", "true");
	hello("", "Alice");
	// With PRG the post answers 303; fetching the Location twice shows the output is kept for
	// repeated gets.
	assertEquals(303, res.statusCode());
	String location=header("Location");
	assertTrue(location, location.matches("/lvs\\.\\w+"));
	assertTrue(get(location).contains("Hello, Alice"));
	assertTrue(get(location).contains("Hello, Alice"));
    }

    @Test
    public void linkGoesBackToTopWithSequenceNumber() throws Exception {
	start();
	String link=find(hello("", "Alice"), "href=\"(lvf\\.2\\.lvt\\.1\\.lvk\\.0\\.lvj\\.0\\.lvs\\.\\w+)\"");
	assertTrue(get("/"+link).contains("<title>Top</title>"));
    }

    @Test
    public void illegalRequestsReachOnIllegalRequest() throws Exception {
	start();
	String top=get("/index.html");
	String body="name=Alice&lanvovia_page_ukey="+ukey(top);
	send(action(top), body);
	// The same body with the same page key is sent twice, so the second counts as a repeat and
	// Gate answers 409.
	send(action(top), body);
	assertEquals("REPEAT_SAME_REQUEST", 409, res.statusCode());
	top=get("/index.html");
	// A fresh Top and its key, but with an extra item, bogus, that names no tag of the page.
	send(action(top), body+"&bogus=1");
	assertEquals("DISAPPROVAL_REQUEST", 400, res.statusCode());
	get("/lvf.3.lvt.1.lvk.0.lvj.0");
	assertEquals("NOT_FOUND_HISTORY", 410, res.statusCode());
	String counter=action(get("/counter.html")).replaceAll(";.*", "");
	client=HttpClient.newHttpClient();
	assertTrue("SESSION_ERROR", get(counter).contains("<title>Top</title>"));
	assertTrue("SESSION_ERROR", get("/lvf.2.lvt.1.lvk.0.lvj.0.lvs.2").contains("<title>Top</title>"));
	get("/lvs.1");
	assertEquals("no kept output", 404, res.statusCode());
    }

    @Test
    public void ajaxAnswersJsonPostback() throws Exception {
	start();
	String counter=get("/counter.html");
	// The page key sent as lanvovia_a_ajax gets a JSON string reply holding Counter's new output.
	String json=send(action(counter), "lanvovia_a_ajax="+ukey(counter));
	assertTrue(header("Content-Type").startsWith("text/javascript+json"));
	assertTrue(json, json.startsWith("\"") && json.contains("Count: 1"));
    }

    @Test
    public void formAjaxRepliesThroughJsonPage() throws Exception {
	start();
	String counter=get("/counter.html");
	String key=ukey(counter);
	String reply=send(action(counter), "lanvovia_form_ajax="+key+"&lanvovia_page_ukey="+key);
	assertTrue(reply, reply.contains("parent.lanvovia_form_ok('"+key+"');"));
	// The postback kept under the key is read through the JSON page; without a key it answers an
	// empty object.
	assertTrue(get("/lanvovia.json.na?key="+key).contains("Count: 1"));
	assertEquals("{}", get("/lanvovia.json.na"));
    }

    @Test
    public void downloadsWithDatesGzipAndResources() throws Exception {
	start();
	String css=get("/lanvovia.css.na");
	assertEquals("text/css", header("Content-Type"));
	String date=header("Last-Modified");
	get("/lanvovia.css.na", "If-Modified-Since", date);
	assertEquals(304, res.statusCode());
	String js=get("/lanvovia.js.na", "Accept-Encoding", "gzip");
	assertTrue(header("Content-Type").startsWith("text/javascript"));
	assertEquals("gzip", header("Content-Encoding"));
	// send decoded the compressed bytes as text, so the raw body is unzipped here.
	String plain=new String(new GZIPInputStream(new ByteArrayInputStream(res.body())).readAllBytes(), StandardCharsets.UTF_8);
	assertTrue(plain.contains("function lanvovia_form_ok("));
	assertEquals(css, get("/lanvovia/mockup/css/lanvovia.css/lanvovia.resource.na"));
	assertEquals("text/css", header("Content-Type"));
    }

    @Test
    public void serviceHandsNameToTop() throws Exception {
	start();
	assertTrue(get("/greet.html?name=Bob").contains("<h1>Hello, Bob</h1>"));
    }

    @Test
    public void searchEngineGetsPlainLinksAndNoMustSessionUri() throws Exception {
	start();
	String action=action(get("/index.html"));
	String bot="Googlebot/2.1";
	// A search engine's user agent gets a bare /lvt.2 action; the session-bearing action it was
	// not given is refused with 403.
	assertEquals("/lvt.2", action(get("/index.html", "User-Agent", bot)));
	get(action, "User-Agent", bot);
	assertEquals(403, res.statusCode());
    }

    @Test
    public void multiStageSessionsKeepStagesApart() throws Exception {
	start("mss", "true");
	get("/index.html");
	assertTrue(header("Location"), header("Location").matches("http://localhost:\\d+/mss\\.\\w+/index\\.html"));
	send("/index.html", "name=Alice");
	assertEquals(403, res.statusCode());
	String top=get("/mss.a/index.html");
	get("/mss.b/index.html");
	String body="name=Alice&lanvovia_page_ukey="+ukey(top);
	send("/mss.b"+action(top), body);
	// A page key from stage a posted in stage b answers 400, while the same post in stage a
	// reaches Hello.
	assertEquals(400, res.statusCode());
	String hello=send("/mss.a"+action(top), body);
	assertTrue(hello.contains("Hello, Alice"));
	String back=URI.create("/mss.a/").resolve(find(hello, "href=\"([^\"]*lvf[^\"]+)\"")).toString();
	assertTrue(back, get(back).contains("<title>Top</title>"));
    }

    @Test
    public void statusAnswers() throws Exception {
	start("max", "1");
	// The page factory is static and shared, so the flag is reset in finally to keep it out of the
	// rest of this test and other tests.
	PageLoader.getPageFactory().teapot_f=true;
	try{
	    get("/index.html");
	    assertEquals(418, res.statusCode());
	}
	finally{
	    PageLoader.getPageFactory().teapot_f=false;
	}
	// A multipart body that does not follow its declared boundary answers 422.
	send("/index.html", "x", "Content-Type", "multipart/form-data; boundary=x");
	assertEquals(422, res.statusCode());
	try(Socket slow=new Socket("localhost", Main.port)){
	    // Declares 9 body bytes but sends only the 5 of name=, so this request stays open and
	    // holds the single slot that max 1 allows; the next get answers 503 while the socket is
	    // open.
	    slow.getOutputStream().write(("POST /index.html HTTP/1.1\r\nHost: localhost\r\nContent-Length: 9\r\n"
		+"Content-Type: application/x-www-form-urlencoded\r\n\r\nname=").getBytes());
	    Thread.sleep(500);
	    get("/index.html");
	    assertEquals(503, res.statusCode());
	}
    }

    @Test
    public void linksOfEveryKindAreWritten() throws Exception {
	start();
	String alias=find(get("/index.html"), "href=\"(lvh\\.(\\w+)\\.lva\\.counter\\.html)\"");
	// The alias link is rewritten to lvh.<key>.lva.counter.html, and following it gives a form
	// whose action carries the same key.
	assertTrue(action(get("/"+alias)).startsWith("/lvf.3.lvt.3.lvk."+alias.split("\\.")[1]));
	String hello=hello("", "Alice");
	assertTrue(hello.contains("href=\"http://localhost:"+Main.port+"/index.html\""));
	assertTrue(hello.contains("href=\"https://example.org/\""));
	Gate gate=new Gate();
	assertTrue(gate.isMyHostURI("index.html"));
	assertTrue(!gate.isMyHostURI("#top") && !gate.isMyHostURI("mailto:a@b") && !gate.isMyHostURI("http://example.org/"));
    }

    @Test
    public void sessionRenewalMovesSessionData() throws Exception {
	start();
	get("/index.html");
	String before=cookies.getCookieStore().getCookies().toString();
	String link=find(hello("", "Alice"), "href=\"(lvf[^\"]+)\"");
	// Top's inputMain renews the session, so the cookies change; the back link still works
	// afterwards, so the session's data moved with it.
	assertNotEquals(before, cookies.getCookieStore().getCookies().toString());
	assertTrue(get("/"+link).contains("<title>Top</title>"));
    }

    @Test
    public void inputCookieReachesResponse() throws Exception {
	start();
	hello("", "Alice");
	assertTrue(res.headers().allValues("Set-Cookie").contains("name=Alice"));
    }
}
