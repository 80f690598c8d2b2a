// Stand-in for the game's server part of the sinventory protocol (written for this project, not the real server).
package host.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Texture web service on 127.0.0.1: GET /textures/<digest>.png and the multipart POST /upload. */
final class WebService implements AutoCloseable {
    static final int MAX_PNG = 1_048_576;
    private static final int MAX_BODY = MAX_PNG + 64 * 1024;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final Pattern BOUNDARY = Pattern.compile("(?i)^\\s*multipart/form-data\\s*;.*\\bboundary=(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=(?:\"([^\"]*)\"|([^;\\s]*))");

    private record Part(String fileName, byte[] data) {}

    private final HttpServer http;
    private final Library library;

    /** Starts serving on a free port of 127.0.0.1. */
    WebService(Library library) throws IOException {
        this.library = library;
        ImageIO.setUseCache(false);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            try {
                if (path.equals("/upload")) {
                    if (!method.equals("POST")) {
                        throw new Library.Failure("METHOD", 405, "Use POST");
                    }
                    reply(exchange, 200, "application/json; charset=utf-8", upload(exchange));
                } else if (path.startsWith("/textures/") && path.endsWith(".png")) {
                    if (!method.equals("GET")) {
                        throw new Library.Failure("METHOD", 405, "Use GET");
                    }
                    byte[] png = library.png(path.substring("/textures/".length(), path.length() - 4));
                    if (png == null) {
                        throw new Library.Failure("NOT_FOUND", 404, "No such texture");
                    }
                    reply(exchange, 200, "image/png", png);
                } else {
                    throw new Library.Failure("NOT_FOUND", 404, "Not found");
                }
            } catch (Library.Failure failure) {
                reply(exchange, failure.status, "application/json; charset=utf-8",
                        Frames.GSON.toJson(Frames.json("message", failure.getMessage())).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private byte[] upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType == null ? null : parameter(BOUNDARY, contentType);
        if (boundary == null || boundary.isEmpty()) {
            throw new Library.Failure("BAD_REQUEST", 400, "Expected multipart/form-data with a boundary");
        }
        byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) {
            throw new Library.Failure("TOO_LARGE", 413, "Upload is too large");
        }
        Map<String, Part> parts = parts(body, boundary);
        Part tokenPart = parts.get("token");
        Part file = parts.get("file");
        if (tokenPart == null || file == null || file.fileName() == null) {
            throw new Library.Failure("BAD_REQUEST", 400, "Expected the fields token, model and file (with a filename)");
        }
        String token = new String(tokenPart.data(), StandardCharsets.UTF_8).strip();
        Library.Token grant = library.token(token);
        String model = "classic";
        if (Library.SKIN.equals(grant.type())) {
            Part modelPart = parts.get("model");
            model = modelPart == null ? "" : new String(modelPart.data(), StandardCharsets.UTF_8).strip();
            if (!model.equals("slim") && !model.equals("classic")) {
                throw new Library.Failure("BAD_REQUEST", 400, "model must be slim or classic");
            }
        }
        checkPng(file.data(), grant.type());
        String fileName = file.fileName().substring(Math.max(file.fileName().lastIndexOf('/'), file.fileName().lastIndexOf('\\')) + 1);
        return Frames.GSON.toJson(Frames.json("asset", library.upload(token, file.data(), fileName, model)))
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void checkPng(byte[] png, String type) {
        if (png.length > MAX_PNG) {
            throw new Library.Failure("TOO_LARGE", 413, "A texture may have at most 1 MiB");
        }
        if (png.length < PNG_SIGNATURE.length || !Arrays.equals(png, 0, 8, PNG_SIGNATURE, 0, 8)) {
            throw new Library.Failure("INVALID_TEXTURE", 400, "The file is not a PNG");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException | RuntimeException exception) {
            image = null;
        }
        if (image == null) {
            throw new Library.Failure("INVALID_TEXTURE", 400, "The PNG cannot be decoded");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        boolean knownWidth = width == 64 || width == 128 || width == 256;
        boolean fits = Library.SKIN.equals(type)
                ? knownWidth && (height == width || height * 2 == width)
                : knownWidth && height * 2 == width;
        if (!fits) {
            throw new Library.Failure("INVALID_TEXTURE", 400, "Unsupported " + type.toLowerCase(Locale.ROOT)
                    + " size " + width + "x" + height);
        }
    }

    /** Parts by field name (the first of each name wins), each with its filename, if any, and bytes. */
    private static Map<String, Part> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] lineEnd = {'\r', '\n'};
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        Map<String, Part> parts = new HashMap<>();
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            position += delimiter.length;
            if (position + 1 < body.length && body[position] == '-' && body[position + 1] == '-') {
                return parts;
            }
            int headersStart = indexOf(body, lineEnd, position);
            int headersEnd = headersStart < 0 ? -1 : indexOf(body, headerEnd, headersStart);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.regionMatches(true, 0, "content-disposition:", 0, 20)) {
                    String name = parameter(NAME, line);
                    if (name != null) {
                        parts.putIfAbsent(name, new Part(parameter(FILENAME, line),
                                Arrays.copyOfRange(body, headersEnd + 4, end)));
                    }
                }
            }
            position = end + 2;
        }
        throw new Library.Failure("BAD_REQUEST", 400, "Malformed multipart body");
    }

    private static String parameter(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
