// Stand-in for the app's servers (rain alarm proxy, ping, version list, radar and base-map tiles),
// which can't be had here. The app is pointed at it with the system property rain.server (see
// HttpHelper.toServer), so it routes by path and method only. Its weather comes from a made-up rain
// field: a few rain cells drifting over the contiguous USA, a pure function of the time.
// Run: java stubs/server/stubserver/RainServer.java <port>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RainServer implements HttpHandler {
	/** Coverage: the contiguous USA. */
	public static final double LAT_MIN = 24, LAT_MAX = 50, LON_MIN = -125, LON_MAX = -66;
	public static final double EARTH_RADIUS = 6371.03;
	public static final float DEFAULT_RADIUS = 35;
	/** Radar frames come every 5 minutes. */
	public static final long FRAME = 5 * 60 * 1000L;
	static final String PACKAGE = "de.syrero.rain.usa.plus";
	static final int API = 16;
	static final int VERSION = 25;
	static final int RINGS = 24;
	static final int BEARINGS = 72;
	static final int TILE = 256;
	static final long SEED = 20240611L;
	static final int CELL_COUNT = 5;
	/** km per degree of latitude, and of longitude at the box's middle latitude. */
	static final double KM_LAT = Math.PI * EARTH_RADIUS / 180;
	static final double KM_LON = KM_LAT * Math.cos(Math.toRadians((LAT_MIN + LAT_MAX) / 2));

	/** Each cell: lat, lon at time 0, speed north and east (km/h), radius (km), peak. */
	static final double[][] CELLS = new double[CELL_COUNT][];

	static {
		Random random = new Random(SEED);
		for (int i = 0; i < CELL_COUNT; i++) {
			double lat = LAT_MIN + random.nextDouble() * (LAT_MAX - LAT_MIN);
			double lon = LON_MIN + random.nextDouble() * (LON_MAX - LON_MIN);
			double speed = 20 + random.nextDouble() * 40;
			double heading = random.nextDouble() * 2 * Math.PI;
			double radius = 80 + random.nextDouble() * 170;
			double peak = 30 + random.nextDouble() * 70;
			CELLS[i] = new double[]{lat, lon, speed * Math.cos(heading), speed * Math.sin(heading), radius, peak};
		}
	}

	static final Pattern HD_TILE = Pattern.compile("/tiles/g2hd/z(\\d+)/\\d+_\\d+/(\\d+)_(\\d+)\\.png");
	static final Pattern TAIL_ZXY = Pattern.compile(".*/z(\\d+)/(\\d+)_(\\d+)\\.png");
	static final Pattern TAIL_SLASHES = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");

	final HttpServer server;
	final ExecutorService executor;
	/** The last form fields of each registered id. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<String, Map<String, String>>();

	RainServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "RainServer");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", this);
	}

	public static RainServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		RainServer rainServer = new RainServer(port);
		rainServer.server.start();
		return rainServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		RainServer rainServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("RainServer listening on port " + rainServer.getPort());
	}

	/** Each cell's {lat, lon, radiusKm, peak} at the time; the centres wrap around the USA box. */
	public static double[][] cells(long time) {
		double hours = time / 3600000.0;
		double[][] result = new double[CELL_COUNT][];
		for (int i = 0; i < CELL_COUNT; i++) {
			double[] c = CELLS[i];
			double lat = wrap(c[0] + c[2] * hours / KM_LAT, LAT_MIN, LAT_MAX);
			double lon = wrap(c[1] + c[3] * hours / KM_LON, LON_MIN, LON_MAX);
			result[i] = new double[]{lat, lon, c[4], c[5]};
		}
		return result;
	}

	static double wrap(double value, double min, double max) {
		double span = max - min;
		double v = (value - min) % span;
		if (v < 0) {
			v += span;
		}
		return min + v;
	}

	public static boolean covered(double lat, double lon) {
		return lat >= LAT_MIN && lat <= LAT_MAX && lon >= LON_MIN && lon <= LON_MAX;
	}

	/** Rain intensity 0..100 at the place and time: the strongest cell there (0 outside coverage). */
	public static double intensity(double lat, double lon, long time) {
		return intensity(lat, lon, cells(time));
	}

	/** A cell is a Gaussian blob cut off at its radius: its peak at the centre, 13.5 % of it at the rim. */
	static double intensity(double lat, double lon, double[][] cells) {
		if (!covered(lat, lon)) {
			return 0;
		}
		double max = 0;
		for (double[] cell : cells) {
			double d = distance(lat, lon, cell[0], cell[1]);
			if (d < cell[2]) {
				double q = d / cell[2];
				max = Math.max(max, cell[3] * Math.exp(-2 * q * q));
			}
		}
		return Math.min(100, max);
	}

	/** Haversine distance in km. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The point d km from lat/lon in the bearing (degrees clockwise from north): {lat, lon}. */
	static double[] destination(double lat, double lon, double d, double bearing) {
		double phi = Math.toRadians(lat);
		double delta = d / EARTH_RADIUS;
		double theta = Math.toRadians(bearing);
		double phi2 = Math.asin(Math.sin(phi) * Math.cos(delta) + Math.cos(phi) * Math.sin(delta) * Math.cos(theta));
		double lambda = Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi),
				Math.cos(delta) - Math.sin(phi) * Math.sin(phi2));
		return new double[]{Math.toDegrees(phi2), lon + Math.toDegrees(lambda)};
	}

	/**
	 * The reply body for the circle of radiusKm around lat/lon, or its sector from sectorFrom
	 * clockwise to sectorTo (degrees from north; equal bounds = full circle), at the time. The
	 * circle is sampled at its centre and on a polar grid of RINGS x BEARINGS; area weighs each
	 * sample by its ring's radius.
	 */
	public static String weather(double lat, double lon, double radiusKm, int sectorFrom, int sectorTo, long time) {
		if (!covered(lat, lon)) {
			return body(-2, 0, 0, 0, time);
		}
		double[][] cells = cells(time);
		int from = ((sectorFrom % 360) + 360) % 360;
		int span = ((sectorTo % 360) + 360) % 360 - from;
		if (span < 0) {
			span += 360;
		}
		double max = intensity(lat, lon, cells);
		double nearest = max >= 1 ? 0 : -1;
		double weights = 0;
		double rainWeights = 0;
		for (int j = 0; j < BEARINGS; j++) {
			double bearing = (j + 0.5) * 360.0 / BEARINGS;
			double offset = bearing - from;
			if (offset < 0) {
				offset += 360;
			}
			if (span != 0 && offset > span) {
				continue;
			}
			for (int i = 0; i < RINGS; i++) {
				double d = radiusKm * (i + 0.5) / RINGS;
				double[] p = destination(lat, lon, d, bearing);
				double value = intensity(p[0], p[1], cells);
				weights += i + 0.5;
				if (value >= 1) {
					rainWeights += i + 0.5;
					if (nearest < 0 || d < nearest) {
						nearest = d;
					}
				}
				max = Math.max(max, value);
			}
		}
		float proximity = nearest < 0 ? 0 : (float) (100 * (1 - nearest / radiusKm));
		float area = weights == 0 ? 0 : (float) (100 * rainWeights / weights);
		return body(0, (int) max, proximity, area, time);
	}

	static String body(int state, int strength, float proximity, float area, long time) {
		return "state=" + state + "\nstrength=" + strength + "\nproximity=" + String.format(Locale.US, "%.2f", proximity)
				+ "\narea=" + String.format(Locale.US, "%.2f", area) + "\ntime=" + time + "\n";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			boolean get = method.equals("GET");
			boolean head = method.equals("HEAD");
			boolean post = method.equals("POST");
			if (path.equals("/proxy/android") && (post || get)) {
				proxy(exchange, post ? parse(readBody(exchange)) : query, post);
			} else if ((path.equals("/RainProxy/android") || path.equals("/Proxy/android")) && post) {
				Map<String, String> form = parse(readBody(exchange));
				if (form.get("id") != null) {
					registrations.remove(form.get("id"));
				}
				reply(exchange, 200, "text/plain", "ok");
			} else if (path.equals("/Proxy/Proxy") && (get || head)) {
				reply(exchange, 200, "text/plain", "pong");
			} else if (path.equals("/versions.json") && get) {
				reply(exchange, 200, "application/json",
						"{\"" + PACKAGE + "\":[{\"api\":" + API + ",\"version\":" + VERSION + "}]}");
			} else if ((get || head) && path.endsWith(".png") && (path.startsWith("/tiles/g2hd/") || path.startsWith("/rain/"))) {
				tile(exchange, path, query);
			} else {
				reply(exchange, 404, "text/plain", "not found");
			}
		} finally {
			exchange.close();
		}
	}

	void proxy(HttpExchange exchange, Map<String, String> form, boolean post) throws IOException {
		String lat = form.get("lat");
		String lon = form.get("lon");
		if (post && form.get("id") != null) {
			if ("0".equals(form.get("m"))) {
				registrations.remove(form.get("id"));
			} else {
				registrations.put(form.get("id"), form);
			}
		}
		if (post && lat == null && lon == null) {
			reply(exchange, 200, "text/plain", "state=0\n");
			return;
		}
		if (lat == null || lon == null) {
			reply(exchange, 400, "text/plain", "lat and lon needed");
			return;
		}
		double latitude, longitude, radius;
		int sectorFrom, sectorTo;
		try {
			latitude = Double.parseDouble(lat);
			longitude = Double.parseDouble(lon);
			radius = form.get("radius") == null ? DEFAULT_RADIUS : Double.parseDouble(form.get("radius"));
			sectorFrom = form.get("sF") == null ? 0 : Integer.parseInt(form.get("sF"));
			sectorTo = form.get("sT") == null ? 0 : Integer.parseInt(form.get("sT"));
		} catch (NumberFormatException e) {
			reply(exchange, 400, "text/plain", "bad number: " + e.getMessage());
			return;
		}
		if (!(radius > 0)) {
			reply(exchange, 400, "text/plain", "bad radius: " + radius);
			return;
		}
		reply(exchange, 200, "text/plain", weather(latitude, longitude, radius, sectorFrom, sectorTo, System.currentTimeMillis()));
	}

	/** Radar tiles under /tiles/g2hd/ and /rain/g2/, base-map tiles elsewhere under /rain/. */
	void tile(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		Matcher m = HD_TILE.matcher(path);
		boolean radar = true;
		if (!m.matches() && path.startsWith("/rain/")) {
			radar = path.startsWith("/rain/g2/");
			m = TAIL_ZXY.matcher(path);
			if (!m.matches()) {
				m = TAIL_SLASHES.matcher(path);
			}
		}
		if (!m.matches()) {
			reply(exchange, 404, "text/plain", "not found");
			return;
		}
		int z, x, y;
		long time;
		try {
			z = Integer.parseInt(m.group(1));
			x = Integer.parseInt(m.group(2));
			y = Integer.parseInt(m.group(3));
			String t = query.get("time");
			time = t == null ? System.currentTimeMillis() / FRAME * FRAME : Long.parseLong(t);
		} catch (NumberFormatException e) {
			reply(exchange, 404, "text/plain", "bad tile");
			return;
		}
		if (z > 24 || x >= (1 << z) || y >= (1 << z)) {
			reply(exchange, 404, "text/plain", "bad tile");
			return;
		}
		exchange.getResponseHeaders().set("Last-Modified", httpDate(time));
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		BufferedImage image = radar ? radarTile(z, x, y, time) : baseTile();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		reply(exchange, 200, "image/png", png.toByteArray());
	}

	/** Each pixel coloured by the rain at its Web Mercator lat/lon: blue (light) to red (heavy). */
	static BufferedImage radarTile(int z, int x, int y, long time) {
		BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
		double[][] cells = cells(time);
		double size = TILE * Math.pow(2, z);
		for (int py = 0; py < TILE; py++) {
			double n = Math.PI * (1 - 2 * (y * TILE + py + 0.5) / size);
			double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
			for (int px = 0; px < TILE; px++) {
				double lon = (x * TILE + px + 0.5) / size * 360 - 180;
				double value = intensity(lat, lon, cells);
				if (value >= 1) {
					double t = value / 100;
					int rgb = Color.HSBtoRGB((float) ((1 - t) * 240 / 360), 1, 1) & 0xffffff;
					int alpha = (int) (110 + 110 * t);
					image.setRGB(px, py, alpha << 24 | rgb);
				}
			}
		}
		return image;
	}

	/** A plain land-coloured tile with a darker line along its edges. */
	static BufferedImage baseTile() {
		BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
		for (int py = 0; py < TILE; py++) {
			for (int px = 0; px < TILE; px++) {
				boolean edge = px == 0 || py == 0 || px == TILE - 1 || py == TILE - 1;
				image.setRGB(px, py, edge ? 0xffb8b09a : 0xffeae6d6);
			}
		}
		return image;
	}

	static String httpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	/** Form-urlencoded fields; for a repeated name the last value counts. */
	static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		if (form == null) {
			return fields;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		reply(exchange, status, type + "; charset=UTF-8", body.getBytes("UTF-8"));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
