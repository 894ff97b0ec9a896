/*
 * Stand-in for YouTube's Data API and Google Drive's API v2 (https://www.googleapis.com: channels, playlists,
 * userinfo, Drive files, folders and permissions, and resumable uploads) and for the remote credentials service
 * ("portal") that hands out their access tokens, none of which can be had here. It listens on loopback only: the API over HTTPS with the given key store (map www.googleapis.com to
 * 127.0.0.1 with -Djdk.net.hosts.file and trust the certificate with -Djavax.net.ssl.trustStore), the portal over
 * plain HTTP (name it in the token's source, "portal:http://127.0.0.1:<port>/"). Each account is known to the portal
 * by its token and has one channel, linked or not, and an "Uploads" playlist; uploads are kept in the store folder
 * as <id> (the bytes) and <id>.json (the video resource). Each account also has a Drive: a tree of files and folders
 * under its root folder, kept in memory, with the uploaded bytes in the store's drive/<file id>. A token the portal or
 * the API does not know gets a 401.
 *
 *   java googleapis.YouTubeStandIn --keystore=<p12> --password=<pw> --store=<dir> --accounts=<token>[:unlinked],...
 *       [--port=443] [--portal-port=8089]
 */
package googleapis;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves both listeners from in-memory maps: the portal turns a known account token into an access
 * token, and each API call maps its bearer or access_token back to that account. Each Drive and
 * its root folder are made on the account's first Drive call. Upload sessions are opened by one
 * request and filled by later PUTs until complete. Unlike Google, nothing here lasts past the
 * process except the stored bytes and video JSON.
 */
public class YouTubeStandIn {
	private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)");
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents( and trashed = false)?");
	private static final String FOLDER = "application/vnd.google-apps.folder";

	private final Map<String, Boolean> _linked = new ConcurrentHashMap<>();
	private final Map<String, List<String>> _videos = new ConcurrentHashMap<>();
	private final Map<String, String> _accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
	private final Map<String, String> _roots = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Map<String, Object>>> _drives = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, Object>>> _permissions = new ConcurrentHashMap<>();
	private final File _store;
	private final HttpsServer _api;
	private final HttpServer _portal;

	/**
	 * Starts both listeners; accounts maps each account's token to whether its channel is linked.
	 */
	public YouTubeStandIn(final File $keyStore, final String $password, final File $store, final int $port, final int $portalPort, final Map<String, Boolean> $accounts) throws Exception {
		_store = $store;
		_store.mkdirs();
		_linked.putAll($accounts);
		$accounts.keySet().forEach($account -> _videos.put($account, new ArrayList<>()));
		new File(_store, "drive").mkdirs();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream($keyStore)) {
			keyStore.load(in, $password.toCharArray());
		}
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, $password.toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		_api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), $port), 0);
		_api.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_api.createContext("/", this::api);
		_portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), $portalPort), 0);
		_portal.createContext("/token", this::portal);
		_api.start();
		_portal.start();
	}

	public int portalPort() {
		return _portal.getAddress().getPort();
	}

	public void stop() {
		_api.stop(0);
		_portal.stop(0);
	}

	public static void main(final String... $args) throws Exception {
		final Parameters params = new Parameters($args);
		final Map<String, Boolean> accounts = new HashMap<>();
		for(final String account : Splitter.on(',').omitEmptyStrings().split(params.getString("--accounts")))
			accounts.put(account.replace(":unlinked", ""), !account.endsWith(":unlinked"));
		final int port = Integer.parseInt(params.getString("--port", "443")), portalPort = Integer.parseInt(params.getString("--portal-port", "8089"));
		new YouTubeStandIn(new File(params.getString("--keystore")), params.getString("--password"), new File(params.getString("--store")), port, portalPort, accounts);
		System.out.println("Google stand-in: API on https://127.0.0.1:" + port + ", portal on http://127.0.0.1:" + portalPort + "/, accounts " + accounts);
	}

	/**
	 * POST /token with the form fields "service" and "token": a new access token for a known account.
	 */
	private void portal(final HttpExchange $exchange) throws IOException {
		final String token = query(new String($exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
		if(token == null || !_linked.containsKey(token)) {
			reply($exchange, 401, ImmutableMap.of("error", "invalid_grant", "error_description", "Unknown token"));
			return;
		}
		final String accessToken = UUID.randomUUID().toString();
		_accessTokens.put(accessToken, token);
		reply($exchange, 200, ImmutableMap.of("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600));
	}

	private void api(final HttpExchange $exchange) throws IOException {
		final Map<String, String> query = query($exchange.getRequestURI().getRawQuery());
		final String bearer = $exchange.getRequestHeaders().getFirst("Authorization");
		final String account = _accessTokens.get(bearer != null ? bearer.replaceFirst("^Bearer ", "") : String.valueOf(query.get("access_token")));
		final String path = $exchange.getRequestURI().getPath(), method = $exchange.getRequestMethod();
		// The YouTube routes ignore parameters such as part, mine and id, and always answer with
		// the caller's one channel, playlist or user id, where the real API selects resources and
		// parts by them.
		if(account == null)
			reply($exchange, 401, error(401, "Invalid Credentials"));
		else if(path.equals("/youtube/v3/channels"))
			reply($exchange, 200, items(ImmutableMap.of("id", "UC" + account, "snippet", snippet(account + "'s channel", "The channel of " + account), "status", ImmutableMap.of("isLinked", _linked.get(account)))));
		else if(path.equals("/youtube/v3/playlists"))
			reply($exchange, 200, items(ImmutableMap.of("id", "PL" + account, "snippet", snippet("Uploads", "Videos uploaded by " + account), "contentDetails", ImmutableMap.of("itemCount", _videos.get(account).size()))));
		else if(path.equals("/oauth2/v2/userinfo"))
			reply($exchange, 200, ImmutableMap.of("id", account));
		else if(path.equals("/upload/youtube/v3/videos") && method.equals("POST") && "resumable".equals(query.get("uploadType")))
			open($exchange, account);
		else if(method.equals("PUT") && _sessions.containsKey(String.valueOf(query.get("upload_id"))))
			receive($exchange, _sessions.get(query.get("upload_id")));
		else if(path.matches("/(upload/)?drive/v2/.+"))
			drive($exchange, account, path.startsWith("/upload/"), path.replaceFirst("^/(upload/)?drive/v2/", "").split("/"), query);
		else
			reply($exchange, 404, error(404, "Not Found"));
	}

	/**
	 * Opens an upload session for the video resource in the body and the length in X-Upload-Content-Length.
	 */
	private void open(final HttpExchange $exchange, final String $account) throws IOException {
		final Session session = new Session();
		session._resource = JSON.JSON.parse(new String($exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class).getOrRethrow();
		session._length = Long.parseLong($exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
		session._id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
		session._file = new File(_store, session._id);
		session._complete = () -> {
			final Map<String, Object> video = new HashMap<>(session._resource);
			video.put("id", session._id);
			Files.write(new File(_store, session._id + ".json").toPath(), JSON.JSON.stringify(video).getOrRethrow().getBytes(StandardCharsets.UTF_8));
			_videos.get($account).add(session._id);
			System.out.println("YouTube stand-in: stored video " + session._id + " (" + session._file.length() + " bytes) for " + $account);
			return video;
		};
		_sessions.put(session._id, session);
		$exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + session._id);
		reply($exchange, 200, ImmutableMap.of());
	}

	/**
	 * Writes a chunk ("Content-Range: bytes a-b/length", a at most the bytes held) or answers a status query
	 * ("bytes * /length"): 308 with the range held until all bytes are in, then the stored video resource.
	 */
	private void receive(final HttpExchange $exchange, final Session $session) throws IOException {
		final byte[] bytes = $exchange.getRequestBody().readAllBytes();
		final Matcher range = RANGE.matcher(String.valueOf($exchange.getRequestHeaders().getFirst("Content-Range")));
		final File file = $session._file;
		synchronized($session) {
			if(!range.matches() || Long.parseLong(range.group(3)) != $session._length || range.group(1) != null && (Long.parseLong(range.group(1)) > $session._received
					|| Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != bytes.length)) {
				reply($exchange, 400, error(400, "Bad Content-Range"));
				return;
			}
			if(range.group(1) != null) {
				try(RandomAccessFile out = new RandomAccessFile(file, "rw")) {
					out.seek(Long.parseLong(range.group(1)));
					out.write(bytes);
				}
				$session._received = Math.max($session._received, Long.parseLong(range.group(2)) + 1);
			}
			if($session._received < $session._length) {
				if($session._received > 0) $exchange.getResponseHeaders().set("Range", "bytes=0-" + ($session._received - 1));
				$exchange.sendResponseHeaders(308, -1);
				$exchange.close();
				return;
			}
		}
		_sessions.remove($session._id);
		reply($exchange, 200, $session._complete.get());
	}

	/**
	 * Drive v2 under /drive/v2 and /upload/drive/v2: about, files (get, list by "'<id>' in parents [and trashed =
	 * false]", insert, update), parents.insert, permissions (list, insert, update) and resumable uploads into a file.
	 */
	@SuppressWarnings("unchecked")
	private void drive(final HttpExchange $exchange, final String $account, final boolean $upload, final String[] $path, final Map<String, String> $query) throws IOException {
		final Map<String, Map<String, Object>> drive = _drives.computeIfAbsent($account, $owner -> new ConcurrentHashMap<>());
		final String root = _roots.computeIfAbsent($account, $owner -> create(drive, $owner, ImmutableMap.of("title", "My Drive", "mimeType", FOLDER, "parents", List.of())));
		final String text = new String($exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), method = $exchange.getRequestMethod();
		final Map<String, Object> body = text.isEmpty() ? new HashMap<>() : JSON.JSON.parse(text, Map.class).getOrRethrow(), file = $path.length > 1 ? drive.get($path[1]) : null;
		final List<Map<String, Object>> parents = (List<Map<String, Object>>) body.getOrDefault("parents", List.of());
		final Matcher query = IN_PARENTS.matcher(String.valueOf($query.get("q")));
		// Unlike Drive, about gives only rootFolderId and the user's permissionId, and files.list
		// takes only the "in parents" query. It answers every match at once with no paging. Any
		// other q falls through to the 400 at the end.
		if($path[0].equals("about"))
			reply($exchange, 200, ImmutableMap.of("rootFolderId", root, "user", ImmutableMap.of("permissionId", $account)));
		else if(!$path[0].equals("files") || $path.length > 1 && file == null || !parents.stream().allMatch($parent -> drive.containsKey($parent.get("id"))))
			reply($exchange, 404, error(404, "File not found"));
		else if($path.length == 1 && method.equals("GET") && ($query.get("q") == null || query.matches()))
			reply($exchange, 200, ImmutableMap.of("items", drive.values().stream().filter($file -> $query.get("q") == null || ((List<Map<String, Object>>) $file.get("parents")).stream().anyMatch($parent -> $parent.get("id").equals(query.group(1)))
				&& (query.group(2) == null || !(Boolean) ((Map<String, Object>) $file.get("labels")).get("trashed"))).toArray()));
		else if($path.length == 1 && method.equals("POST")) {
			if(parents.isEmpty()) body.put("parents", List.of(ImmutableMap.of("id", root)));
			reply($exchange, 200, drive.get(create(drive, $account, body)));
		} else if($path.length == 2 && $upload && method.equals("PUT") && "resumable".equals($query.get("uploadType"))) {
			// Drive applies metadata sent with a resumable update, but this stub ignores the body
			// here and only changes fileSize once the bytes are in.
			final Session session = new Session();
			session._id = UUID.randomUUID().toString().replace("-", "");
			session._length = Long.parseLong($exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
			session._file = new File(_store, "drive/" + file.get("id"));
			session._complete = () -> {
				file.put("fileSize", String.valueOf(session._file.length()));
				System.out.println("Drive stand-in: " + $account + " stored " + path(drive, file) + " (" + session._file.length() + " bytes, " + file.get("mimeType") + ")");
				return file;
			};
			_sessions.put(session._id, session);
			$exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v2/files/" + file.get("id") + "?uploadType=resumable&upload_id=" + session._id);
			reply($exchange, 200, ImmutableMap.of());
		} else if($path.length == 2 && method.equals("GET"))
			reply($exchange, 200, file);
		else if($path.length == 2 && method.equals("PUT"))
			reply($exchange, 200, update(file, body));
		else if($path.length == 3 && $path[2].equals("parents") && method.equals("POST") && drive.containsKey(body.get("id"))) {
			update(file, ImmutableMap.of("parents", ImmutableList.builder().addAll((List<Object>) file.get("parents")).add(ImmutableMap.of("id", body.get("id"))).build()));
			reply($exchange, 200, ImmutableMap.of("id", body.get("id")));
		} else if($path.length == 3 && $path[2].equals("permissions") && method.equals("GET"))
			reply($exchange, 200, ImmutableMap.of("items", _permissions.get($path[1])));
		else if($path.length == 3 && $path[2].equals("permissions") && method.equals("POST")) {
			body.put("id", UUID.randomUUID().toString().replace("-", ""));
			_permissions.get($path[1]).add(body);
			System.out.println("Drive stand-in: " + $account + " shared " + path(drive, file) + " with " + body.get("type") + " " + body.get("value") + " as " + body.get("role"));
			reply($exchange, 200, body);
		} else if($path.length == 4 && $path[2].equals("permissions") && method.equals("PUT") && _permissions.get($path[1]).removeIf($permission -> $permission.get("id").equals($path[3]))) {
			body.put("id", $path[3]);
			_permissions.get($path[1]).add(body);
			reply($exchange, 200, body);
		} else
			reply($exchange, 400, error(400, "Bad request"));
	}

	/**
	 * A new file or folder of the account's Drive, with the fields of the body; its owner may read and write it.
	 */
	private String create(final Map<String, Map<String, Object>> $drive, final String $account, final Map<String, Object> $body) {
		final Map<String, Object> file = new ConcurrentHashMap<>(ImmutableMap.of("id", UUID.randomUUID().toString().replace("-", ""), "editable", true,
			"owners", List.of(ImmutableMap.of("permissionId", $account, "displayName", $account)),
			"labels", ImmutableMap.of("restricted", false, "viewed", false, "starred", false, "trashed", false, "hidden", false)));
		update(file, $body);
		_permissions.put((String) file.get("id"), new CopyOnWriteArrayList<>(List.of(ImmutableMap.of("id", $account, "role", "owner", "type", "user", "value", $account))));
		$drive.put((String) file.get("id"), file);
		if(!$body.get("parents").equals(List.of())) System.out.println("Drive stand-in: " + $account + " created " + path($drive, file) + (FOLDER.equals(file.get("mimeType")) ? "/" : ""));
		return (String) file.get("id");
	}

	private static Map<String, Object> update(final Map<String, Object> $file, final Map<String, Object> $body) {
		// Only these four fields are taken from a request, where Drive keeps others such as
		// description. Only etag changes on each write, with no modified date.
		for(final String key : List.of("title", "mimeType", "labels", "parents")) if($body.get(key) != null) $file.put(key, $body.get(key));
		$file.put("etag", UUID.randomUUID().toString());
		return $file;
	}

	/**
	 * The file's path from the root folder, through its first parents.
	 */
	@SuppressWarnings("unchecked")
	private static String path(final Map<String, Map<String, Object>> $drive, final Map<String, Object> $file) {
		final List<Map<String, Object>> parents = (List<Map<String, Object>>) $file.get("parents");
		return parents.isEmpty() ? "" : path($drive, $drive.get(parents.get(0).get("id"))).replaceFirst("(.)$", "$1/") + $file.get("title");
	}

	private static Map<String, Object> items(final Map<String, Object> $item) {
		return ImmutableMap.of("items", Arrays.asList($item));
	}

	private static Map<String, Object> snippet(final String $title, final String $description) {
		return ImmutableMap.of("title", $title, "description", $description);
	}

	private static Map<String, Object> error(final int $code, final String $message) {
		return ImmutableMap.of("error", ImmutableMap.of("code", $code, "message", $message));
	}

	private static Map<String, String> query(final String $query) {
		final Map<String, String> values = new HashMap<>();
		for(final String pair : Splitter.on('&').omitEmptyStrings().split($query == null ? "" : $query)) {
			final int split = pair.indexOf('=');
			values.put(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8), split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(final HttpExchange $exchange, final int $code, final Object $body) throws IOException {
		final byte[] bytes = JSON.JSON.stringify($body).getOrRethrow().getBytes(StandardCharsets.UTF_8);
		$exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		$exchange.sendResponseHeaders($code, bytes.length);
		$exchange.getResponseBody().write(bytes);
		$exchange.close();
	}

	private static class Session {
		private String _id;
		private Map<String, Object> _resource;
		private long _length;
		private long _received;
		private File _file;
		private Reply _complete;
	}

	/**
	 * The reply to the chunk that completes an upload.
	 */
	private interface Reply {
		Object get() throws IOException;
	}
}
