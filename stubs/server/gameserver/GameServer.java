// Stand-in for the game's server (reg.php, user.php, messages.php, adselector.php) and for the
// Magnet ad server (banners.php), on the JDK alone. It keeps its state in memory, seeded from
// game-data.txt beside it. Run alone: java stubs/server/gameserver/GameServer.java [port]
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
	public static final int PORT = 18765;
	public static final Path DATA = Paths.get("stubs/server/gameserver/game-data.txt");
	private static final int MIN_LENGTH = 10, MAX_LENGTH = 200, HASH_MOD = 53648;

	static class Player {
		String login, password, email;
		Set<Integer> guessed = new HashSet<>();
		Map<Integer, Integer> votes = new HashMap<>();
		Set<LocalDate> days = new TreeSet<>();
		int rejected;

		Player(String login, String password, String email) {
			this.login = login;
			this.password = password;
			this.email = email;
		}
	}

	static class Word {
		int id;
		String word, root;
	}

	static class Goal {
		int id;
		Word word;
		String author, text;
		Set<String> guessedBy = new HashSet<>();
		Map<String, Integer> rates = new HashMap<>();
	}

	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<Integer, Word> words = new LinkedHashMap<>();
	private final Map<Integer, Goal> goals = new LinkedHashMap<>();
	private final Map<String, String> misspelt = new HashMap<>();
	private final Map<String, String> nominations = new LinkedHashMap<>();
	private final List<String> messages = new ArrayList<>(), ads = new ArrayList<>(), banners = new ArrayList<>();
	private String bannerRetry = null;
	private final Path dir;
	private final KeyPair keys;
	private HttpServer http;
	/** Path and query of every request, in arrival order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public GameServer(Path data) throws Exception {
		dir = data.toAbsolutePath().getParent();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		keys = gen.generateKeyPair();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			int colon = line.indexOf(": ");
			if (line.startsWith("#") || colon < 0)
				continue;
			String key = line.substring(0, colon), value = line.substring(colon + 2);
			String[] f = value.split(";", -1);
			switch (key) {
			case "Player": players.put(f[0], new Player(f[0], f[1], f[2])); break;
			case "Word":
				Word w = new Word();
				w.id = Integer.parseInt(f[0]);
				w.word = f[1];
				w.root = f[2];
				words.put(w.id, w);
				break;
			case "Goal": addGoal(f[0], words.get(Integer.parseInt(f[1])), f[2]); break;
			case "Guess": guess(players.get(f[0]), goals.get(Integer.parseInt(f[1]))); break;
			case "Misspelt": misspelt.put(f[0], f[1]); break;
			case "Nomination": nominations.put(f[0], f[1]); break;
			case "Message": messages.add(value); break;
			case "Ad": ads.add(value); break;
			case "Banner": banners.add(value); break;
			case "BannerRetry": bannerRetry = value; break;
			}
		}
	}

	public GameServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new GameServer(DATA).start(port);
		System.out.println("Stand-in game server on http://127.0.0.1:" + port + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		String script = ex.getRequestURI().getPath().replaceAll(".*/", "");
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestURI().toString());
		if (ex.getRequestURI().getPath().endsWith(".png")) {
			reply(ex, "image/png", Files.readAllBytes(dir.resolve(script)));
			return;
		}
		Map<String, String> args = parse(query);
		if (ex.getRequestMethod().equals("POST"))
			args.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String answer;
		try {
			switch (script) {
			case "adselector.php": answer = String.join("\n", ads); break;
			case "banners.php": answer = banners(ex.getRequestHeaders().getFirst("Host")); break;
			default: answer = "1".equals(args.get("protover")) ? script(script, args) : "Error: invalid version";
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = "Error: " + e;
		}
		reply(ex, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> ret = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				ret.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return ret;
	}

	private String script(String script, Map<String, String> args) throws Exception {
		String action = args.get("action");
		if (script.equals("reg.php"))
			return reg(action, args);
		String mod = script.equals("messages.php") ? "messages" : args.get("mod");
		Player me = players.get(args.get("username"));
		if (me == null || !signature(mod + "/" + action, args, me.password).equals(args.get("hmac")))
			return "Error: invalid hmac";
		me.days.add(LocalDate.now());
		StringBuilder out = new StringBuilder("Success");
		switch (mod + "/" + action) {
		case "messages/getmessages":
			for (String m : messages)
				out.append("\nMessage: ").append(m);
			return out.toString();
		case "goals/ulist":
			for (Goal g : goals.values()) {
				if (!g.author.equals(me.login))
					out.append(String.format(Locale.US, "\n  Goal: %d;%d;%d;%.1f;%d;%s", g.id, g.guessedBy.contains(me.login) ? 1 : 0,
							g.guessedBy.size(), mean(g.rates.values()), hash(g.word.word), g.text));
			}
			return out.toString();
		case "goals/check": {
			Goal goal = goals.get(toInt(args.get("goal_id")));
			if (goal == null || goal.author.equals(me.login))
				return "Error: invalid goal";
			if (!normalize(args.get("answer")).equals(normalize(goal.word.word)))
				return "Error: invalid answer";
			guess(me, goal);
			for (Goal g : goals.values()) {
				if (g.word == goal.word && g != goal && !g.author.equals(me.login) && !me.votes.containsKey(g.id))
					out.append("\n  Vote: ").append(g.id).append(';').append(g.text);
			}
			return out.toString();
		}
		case "goals/vote": {
			Goal goal = goals.get(toInt(args.get("explanation_id")));
			int rate = toInt(args.get("rate"));
			if (goal == null || goal.author.equals(me.login) || rate < 1 || rate > 5)
				return "Error: invalid explanation";
			if (me.votes.containsKey(goal.id))
				return "Error: vote explanation exists";
			me.votes.put(goal.id, rate);
			goal.rates.put(me.login, rate);
			return out.toString();
		}
		case "explanations/ulist":
			for (Word w : words.values()) {
				boolean created = goals.values().stream().anyMatch(g -> g.word == w && g.author.equals(me.login));
				out.append("\nExplanation: ").append(w.id).append(';').append(w.word).append(';').append(created ? "1" : "").append(';');
			}
			return out.toString();
		case "explanations/create":
			return create(me, words.get(toInt(args.get("explanation_id"))), args.get("data"));
		case "stats/user_stat":
			return userStat(players.get(args.get("user")));
		case "tops/nom_list":
			nominations.forEach((id, name) -> out.append("\n  Nomination: ").append(id).append(';').append(name).append(';'));
			return out.toString();
		case "tops/nom_top":
		case "tops/nom_top_points":
			return top(args.get("nom_id"), args.get("user"), args.get("points"));
		default:
			return "Error: unknown action";
		}
	}

	private static final Map<String, String[]> SIGN_ORDER = Map.of(
			"messages/getmessages", new String[] {"username", "action"},
			"goals/check", new String[] {"username", "mod", "action", "goal_id", "answer"},
			"goals/vote", new String[] {"username", "mod", "action", "explanation_id", "rate"},
			"explanations/create", new String[] {"username", "mod", "action", "explanation_id", "data"},
			"stats/user_stat", new String[] {"username", "mod", "action", "user"},
			"tops/nom_top", new String[] {"username", "mod", "action", "user", "nom_id"},
			"tops/nom_top_points", new String[] {"username", "mod", "action", "user", "nom_id", "points"});

	private static String signature(String call, Map<String, String> args, String password) throws Exception {
		List<String> pairs = new ArrayList<>();
		for (String name : SIGN_ORDER.getOrDefault(call, new String[] {"username", "mod", "action"}))
			pairs.add(name + "=" + args.get(name));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] sign = mac.doFinal(String.join("&", pairs).getBytes(StandardCharsets.UTF_8));
		return String.format("%040X", new BigInteger(1, sign));
	}

	private String reg(String action, Map<String, String> args) throws Exception {
		if (action.equals("getpubkey")) {
			RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
			return "Success\nModulus: " + pub.getModulus().toString(16).toUpperCase() + "\nExponent: " + pub.getPublicExponent().toString(16);
		}
		byte[] secret = Base64.getMimeDecoder().decode(args.get("secret"));
		int block = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		byte[] key = new byte[0];
		for (int i = 0; i < secret.length; i += block) {
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			byte[] part = rsa.doFinal(secret, i, block);
			key = Arrays.copyOf(key, key.length + part.length);
			System.arraycopy(part, 0, key, key.length - part.length, part.length);
		}
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
		String[] c = new String(rc4.doFinal(Base64.getMimeDecoder().decode(args.get("credentials"))),
				StandardCharsets.UTF_8).split("\n", -1);
		String login = c[0], password = c[1], email = c[2], token = c[3];
		if (token.isEmpty())
			return "Error: invalid google token";
		if (action.equals("reg")) {
			if (players.containsKey(login))
				return "Error: user exists";
			Player p = new Player(login, password, email);
			p.days.add(LocalDate.now());
			players.put(login, p);
			return "Success";
		}
		for (Player p : players.values()) {
			if (p.email.equals(email)) {
				p.password = password;
				return "Success\nLogin: " + p.login;
			}
		}
		return "Error: user not exists";
	}

	private String create(Player me, Word word, String data) {
		if (word == null)
			return "Error: invalid explanation";
		String text = data.trim().replaceAll("\\s+", " ");
		List<String> found = new ArrayList<>();
		for (String w : text.toLowerCase().split("[^\\p{L}]+"))
			if (!w.isEmpty())
				found.add(w);
		List<String> failed = new ArrayList<>(), roots = new ArrayList<>();
		if (found.isEmpty()) {
			failed.add("  Failed: no words");
		} else {
			if (text.length() < MIN_LENGTH)
				failed.add("  Failed: short explanation");
			if (text.length() > MAX_LENGTH)
				failed.add("  Failed: long explanation");
			if (found.stream().allMatch(w -> w.length() < 3))
				failed.add("  Failed: short words");
		}
		for (String w : found) {
			if (w.contains(word.root) && !roots.contains(w))
				roots.add(w);
			if (misspelt.containsKey(w))
				failed.add("  Spell: " + w + "; Suggestions: " + misspelt.get(w));
		}
		if (!roots.isEmpty())
			failed.add("  Roots: " + String.join(",", roots));
		if (!failed.isEmpty()) {
			me.rejected++;
			return "Success\n  Status: rejected\n" + String.join("\n", failed);
		}
		addGoal(me.login, word, text);
		return "Success\n  Status: accepted";
	}

	private String userStat(Player p) {
		if (p == null)
			return "Error: invalid user";
		List<Goal> own = new ArrayList<>(), newest = new ArrayList<>();
		List<Integer> rates = new ArrayList<>();
		for (Goal g : goals.values()) {
			if (g.author.equals(p.login)) {
				own.add(g);
				rates.addAll(g.rates.values());
			} else {
				newest.add(0, g);
			}
		}
		int streak = 0;
		for (LocalDate d = LocalDate.now(); p.days.contains(d); d = d.minusDays(1))
			streak++;
		return String.format(Locale.US, "Success\nGuessTotal: %d\nGuessLast10: %d\nGuessLast25: %d\nGuessLast50: %d\n"
				+ "ExplainsTotal: %d\nExplainsAllowed: %d\nExplainsGuessed: %d\nExplainsGuessedCount: %d\n"
				+ "ExplainsAvgRating: %.2f\nVotesTotal: %d\nDaysTotal: %d\nDaysContinues: %d",
				p.guessed.size(), guessedOf(p, newest, 10), guessedOf(p, newest, 25), guessedOf(p, newest, 50),
				own.size() + p.rejected, own.size(), own.stream().filter(g -> !g.guessedBy.isEmpty()).count(),
				own.stream().mapToInt(g -> g.guessedBy.size()).sum(), mean(rates), p.votes.size(), p.days.size(), streak);
	}

	/** How many of the newest count goals of other players p has guessed. */
	private static long guessedOf(Player p, List<Goal> newest, int count) {
		return newest.stream().limit(count).filter(g -> p.guessed.contains(g.id)).count();
	}

	private String points(String nomination, Player p) {
		if (nomination.equals("guesses"))
			return String.valueOf(p.guessed.size());
		return String.valueOf(goals.values().stream().filter(g -> g.author.equals(p.login)).mapToInt(g -> g.guessedBy.size()).sum());
	}

	/**
	 * The whole table (points == null) or the players with those points. In the table the asking
	 * player always has a row of his own; other players with equal points share one group row.
	 */
	private String top(String nomination, String user, String points) {
		if (!nominations.containsKey(nomination))
			return "Error: invalid nomination";
		StringBuilder out = new StringBuilder("Success");
		if (points != null) {
			for (Player p : players.values())
				if (points(nomination, p).equals(points))
					out.append("\nEntry: ;").append(points).append(";1;").append(p.login);
			return out.toString();
		}
		Map<String, List<String>> byPoints = new HashMap<>();
		for (Player p : players.values())
			byPoints.computeIfAbsent(points(nomination, p), k -> new ArrayList<>()).add(p.login);
		List<String> levels = new ArrayList<>(byPoints.keySet());
		levels.sort((a, b) -> Integer.parseInt(b) - Integer.parseInt(a));
		int above = 0;
		for (String level : levels) {
			List<String> logins = byPoints.get(level);
			int pos = above + 1;
			above += logins.size();
			if (logins.remove(user))
				out.append("\nEntry: ").append(pos).append(';').append(level).append(";1;").append(user);
			if (logins.size() > 0)
				out.append("\nEntry: ").append(pos).append(';').append(level).append(';').append(logins.size()).append(';')
						.append(logins.size() == 1 ? logins.get(0) : "");
		}
		return out.toString();
	}

	private String banners(String host) {
		StringBuilder out = new StringBuilder();
		for (String image : banners)
			out.append("Banner: http://").append(host).append('/').append(image).append('\n');
		if (bannerRetry != null)
			out.append("Retry: ").append(bannerRetry).append('\n');
		return out.toString();
	}

	private void addGoal(String author, Word word, String text) {
		Goal g = new Goal();
		g.id = goals.size() + 1;
		g.author = author;
		g.word = word;
		g.text = text;
		goals.put(g.id, g);
	}

	private static void guess(Player p, Goal g) {
		p.guessed.add(g.id);
		g.guessedBy.add(p.login);
	}

	private static double mean(java.util.Collection<Integer> values) {
		return values.stream().mapToInt(Integer::intValue).average().orElse(0);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String normalize(String word) {
		return word.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
	}

	/** The goal's hash as the phone checks it: each letter weighs its two UTF-8 bytes. */
	static int hash(String word) {
		int val = 0;
		for (char c : normalize(word).toCharArray()) {
			if (c == ' ' || c == '-') {
				val += c;
			} else if (c >= 'а' && c <= 'я') {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				val += ((b[0] & 0xff) << 8) | (b[1] & 0xff);
			}
		}
		return val % HASH_MOD;
	}
}
