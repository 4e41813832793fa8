// Stand-in for the shop server (http://shop.example/shopProducts/<category>) and the notify server
// (https://notify.example/shopNotify, /shopProductAdd, /shopProductRemove), which can't be had
// here. A single-file program run in its own JVM:
//   java stubs/shop/ShopServer.java stubs/shop/catalogue.tsv target/stub.p12 [httpPort httpsPort]
// It serves the catalogue in catalogue.tsv on http (default port 80) and https (default 443, with
// the self-signed certificate that the build makes), and prints one line for each request it gets.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    static final int LIMIT = 12;
    static final String ROOT = "0", WISHLIST = "xwishlistx";
    static final String[][] PRICES = {{"0-50", "0", "50"}, {"50-100", "50", "100"}, {"100-200", "100", "200"}, {"200-", "200", ""}};
    static final String[] DISCOUNTS = {"20", "30", "50"};
    static final String[][] ORDERS = {{"new", "Newest"}, {"price_asc", "Price: low to high"}, {"price_desc", "Price: high to low"}};

    record Category(String id, String name, String parentId) {}
    record Country(String id, String name, String symbol, double rate) {}
    record Product(String id, String category, String title, String brand, String retailer,
                   double price, double sale, String sizes, int photos, String description) {
        double current() { return sale > 0 ? sale : price; }
    }

    static final List<Category> categories = new ArrayList<>();
    static final List<Country> countries = new ArrayList<>();
    static final List<Product> products = new ArrayList<>();
    static final Map<String, Set<String>> wishlists = new HashMap<>();
    static byte[] image;
    static int notifications = 0;

    public static void main(String[] args) throws Exception {
        Path catalogue = Path.of(args[0]);
        for (String line : Files.readAllLines(catalogue)) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = (line + "\t\t").split("\t", -1);
            switch (f[0]) {
                case "category" -> categories.add(new Category(f[1], f[2], f[3]));
                case "country" -> countries.add(new Country(f[1], f[2], f[3], Double.parseDouble(f[4])));
                case "product" -> products.add(new Product(f[1], f[2], f[3], f[4], f[5], Double.parseDouble(f[6]),
                        f[7].isEmpty() ? 0 : Double.parseDouble(f[7]), f[8], Integer.parseInt(f[9]), f[10]));
            }
        }
        image = Files.readAllBytes(catalogue.resolveSibling("product.png"));
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1])));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ShopServer::handle);
            server.start();
        }
        System.out.println("ShopServer listening on 127.0.0.1:" + httpPort + " and :" + httpsPort);
    }

    static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        byte[] answer;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/img/")) {
            answer = image;
            type = "image/png";
        } else if (path.startsWith("/shopProducts")) {
            answer = products(path.substring("/shopProducts".length()).replaceFirst("^/", ""), query, body).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/shopNotify")) {
            answer = notify(query, body).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/shopProductAdd") || path.equals("/shopProductRemove")) {
            Set<String> wishlist = wishlists.computeIfAbsent(query.getOrDefault("uid", ""), k -> new LinkedHashSet<>());
            String id = objects(body.getOrDefault("product", "")).stream().map(o -> o.get("id")).findFirst().orElse(null);
            if (id != null && path.equals("/shopProductAdd")) wishlist.add(id);
            if (id != null && path.equals("/shopProductRemove")) wishlist.remove(id);
            answer = ("{\"size\":" + wishlist.size() + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static String products(String categoryId, Map<String, String> query, Map<String, String> body) {
        Country country = country(query);
        Country currency = country == null ? countries.get(0) : country;
        List<Product> inCategory;
        if (categoryId.equals(WISHLIST)) {
            Set<String> ids = objects(body.getOrDefault("wishlist", "")).stream().map(o -> o.get("id")).collect(Collectors.toSet());
            inCategory = products.stream().filter(p -> ids.contains(p.id())).toList();
        } else {
            inCategory = products.stream().filter(p -> within(p.category(), categoryId.isEmpty() ? ROOT : categoryId)).toList();
        }
        List<Product> found = new ArrayList<>(inCategory.stream().filter(p -> matches(p, query)).toList());
        String sort = query.getOrDefault("sort", "new");
        if (sort.equals("price_asc")) found.sort(Comparator.comparingDouble(Product::current));
        if (sort.equals("price_desc")) found.sort(Comparator.comparingDouble(Product::current).reversed());
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), found.size());
        List<Product> page = found.subList(offset, Math.min(offset + LIMIT, found.size()));

        StringBuilder json = new StringBuilder("{\"time\":\"" + System.currentTimeMillis() + "\",\"category_main\":\"" + ROOT + "\"");
        json.append(",\"products\":").append(page.stream().map(p -> product(p, currency)).collect(Collectors.joining(",", "[", "]")));
        json.append(",\"limit\":").append(LIMIT);
        if (country != null) json.append(",\"country\":").append(idName(country.id(), country.name()));
        json.append(",\"histogram\":").append(histogram(inCategory, currency));
        json.append(",\"categories\":").append(categories.stream().filter(c -> !c.id().equals(ROOT))
                .map(c -> "{\"id\":" + quote(c.id()) + ",\"name\":" + quote(c.name()) + ",\"parentId\":" + quote(c.parentId()) + "}")
                .collect(Collectors.joining(",", "[", "]")));
        json.append(",\"countries\":").append(countries.stream().map(c -> idName(c.id(), c.name())).collect(Collectors.joining(",", "[", "]")));
        return json.append("}").toString();
    }

    /** The country asked for, else the one of the locale (e.g. en_GB), else none. */
    static Country country(Map<String, String> query) {
        String locale = query.getOrDefault("locale", "");
        String id = query.getOrDefault("country", locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "");
        return countries.stream().filter(c -> c.id().equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    static boolean within(String categoryId, String ancestorId) {
        for (String id = categoryId; id != null && !id.isEmpty(); ) {
            if (id.equals(ancestorId)) return true;
            String current = id;
            id = categories.stream().filter(c -> c.id().equals(current)).map(Category::parentId).findFirst().orElse(null);
        }
        return false;
    }

    static boolean matches(Product p, Map<String, String> query) {
        String brand = query.get("brand"), retailer = query.get("retailer"), price = query.get("price");
        String discount = query.get("discount"), keyword = query.get("keyword");
        if (brand != null && !slug(p.brand()).equals(brand)) return false;
        if (retailer != null && !slug(p.retailer()).equals(retailer)) return false;
        if (price != null) {
            String[] range = (price + "-").split("-", -1);
            if (p.current() < Double.parseDouble(range[0]) || (!range[1].isEmpty() && p.current() >= Double.parseDouble(range[1]))) return false;
        }
        if (discount != null && (p.sale() == 0 || 100 * (p.price() - p.sale()) / p.price() < Double.parseDouble(discount))) return false;
        String lower = keyword == null ? null : keyword.toLowerCase(Locale.ROOT);
        return lower == null || p.title().toLowerCase(Locale.ROOT).contains(lower) || p.brand().toLowerCase(Locale.ROOT).contains(lower);
    }

    static String histogram(List<Product> inCategory, Country currency) {
        Map<String, String> brands = new TreeMap<>(), retailers = new TreeMap<>();
        for (Product p : inCategory) {
            brands.put(p.brand(), slug(p.brand()));
            retailers.put(p.retailer(), slug(p.retailer()));
        }
        List<String> prices = new ArrayList<>(), discounts = new ArrayList<>(), orders = new ArrayList<>();
        for (String[] range : PRICES) {
            String from = money(Double.parseDouble(range[1]), currency);
            prices.add(idName(range[0], range[2].isEmpty() ? "over " + from : from + " - " + money(Double.parseDouble(range[2]), currency)));
        }
        for (String discount : DISCOUNTS) discounts.add(idName(discount, discount + "% off or more"));
        for (String[] order : ORDERS) orders.add(idName(order[0], order[1]));
        return "{\"brand\":" + idNames(brands) + ",\"price\":[" + String.join(",", prices) + "]"
                + ",\"retailer\":" + idNames(retailers) + ",\"discount\":[" + String.join(",", discounts) + "]"
                + ",\"order\":[" + String.join(",", orders) + "]}";
    }

    static String product(Product p, Country currency) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", p.id());
        fields.put("title", p.title());
        fields.put("url", "http://shop.example/go/" + p.id());
        fields.put("image", "http://shop.example/img/" + p.id() + ".png");
        fields.put("price", money(p.price(), currency));
        fields.put("price_sale", p.sale() > 0 ? money(p.sale(), currency) : "");
        fields.put("brand", p.brand());
        fields.put("retailer", p.retailer());
        fields.put("sizes", p.sizes());
        fields.put("description", p.description());
        for (int i = 0; i < 5; i++)
            fields.put("image_big" + i, i < p.photos() ? "http://shop.example/img/" + p.id() + "-" + i + ".png" : "");
        return fields.entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }

    /** Notifies when a wishlisted product now has a sale price below the one it was wishlisted at. */
    static String notify(Map<String, String> query, Map<String, String> body) {
        Country country = country(query);
        Country currency = country == null ? countries.get(0) : country;
        for (Map<String, String> entry : objects(body.getOrDefault("wishlist", ""))) {
            Product p = products.stream().filter(x -> x.id().equals(entry.get("id"))).findFirst().orElse(null);
            if (p == null || p.sale() == 0) continue;
            double now = Math.round(p.sale() * currency.rate() * 100) / 100.0;
            String before = entry.getOrDefault("price_sale", "").replaceAll("[^0-9.]", "");
            if (before.isEmpty() || now < Double.parseDouble(before)) {
                return "{\"notify\":true,\"title\":\"Price drop on your wishlist\",\"text\":" + quote(p.title() + " now " + money(p.sale(), currency))
                        + ",\"notification\":\"" + (++notifications) + "\",\"category\":" + idName(WISHLIST, "Wishlist") + "}";
            }
        }
        return "{\"notify\":false}";
    }

    static String money(double usd, Country currency) {
        return currency.symbol() + String.format(Locale.ROOT, "%.2f", usd * currency.rate());
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    static String idName(String id, String name) {
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + "}";
    }

    static String idNames(Map<String, String> nameToId) {
        return nameToId.entrySet().stream().map(e -> idName(e.getValue(), e.getKey())).collect(Collectors.joining(",", "[", "]"));
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The flat JSON objects in a posted value (the wishlist and product entries), string fields only. */
    static List<Map<String, String>> objects(String json) {
        List<Map<String, String>> objects = new ArrayList<>();
        Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(json);
        while (object.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(object.group(1));
            while (field.find()) fields.put(field.group(1), field.group(2));
            objects.add(fields);
        }
        return objects;
    }
}
