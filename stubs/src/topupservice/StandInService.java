package topupservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the top-up service that the app talks to through utils/RestClient; the real one
 * can't be had here. One process on 127.0.0.1: its state (users, balances, top-ups, transfers,
 * notice, packages and their images, series and ICC stock, cédula rules) is loaded at start from
 * stubs/data.json, and every reply is worked out from that state and the request. What a real
 * service would send by SMS or e-mail (codes, PINs, tickets) is printed on the console.
 *
 * Alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=topupservice.StandInService -Dexec.args=8080
 */
public class StandInService {
    private static final Path DATA = Paths.get("stubs", "data.json");
    private static final Path IMAGES = Paths.get("stubs", "img");
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private static StandInService running;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> usedSeries = new HashSet<>();
    private final Set<String> usedIccs = new HashSet<>();
    private final Set<String> activationEmails = new HashSet<>();
    private int nextId = 9000;

    public StandInService(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInService service = new StandInService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in top-up service at " + service.url());
    }

    /**
     * Starts one service on a free port for this class loader and points RestClient's setting at
     * it; RestClient reads the setting once, when it is first used.
     */
    public static synchronized String startOnce() throws IOException {
        if (running == null) {
            running = new StandInService(0);
            System.setProperty("topup.baseUrl", running.url());
        }
        return running.url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("img/") && Files.isRegularFile(IMAGES.resolve(path.substring(4)))) {
            body = Files.readAllBytes(IMAGES.resolve(path.substring(4)));
            type = "image/png";
        } else {
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            p.putAll(form(exchange.getRequestURI().getRawQuery()));
            Object reply;
            synchronized (this) {
                reply = reply(path, p);
            }
            if (reply == null) {
                status = 404;
                reply = "Not found";
            }
            if (reply instanceof String) {
                type = "text/plain; charset=utf-8";
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return p;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The reply to one request: a JsonObject, or a String for the plain-text OTP replies. */
    private Object reply(String path, Map<String, String> p) {
        JsonObject user = findUser("ID", p.getOrDefault("userId", ""));
        switch (path) {
            case "login": {
                JsonObject u = findUser("TELEFONO", p.getOrDefault("usuario", ""));
                if (u == null || !u.get("PASSWORD").getAsString().equals(p.get("passw"))) {
                    return one("ERROR", "Usuario o PIN incorrecto.");
                }
                devices.put(id(u), p.getOrDefault("deviceId", ""));
                return account(u);
            }
            case "estadoOtp":
                return one("RESULT", user != null && p.getOrDefault("deviceId", "").equals(devices.get(id(user))) ? "OK" : "NO_VALIDADO");
            case "validacionOtp":
                return otp(user, p);
            case "registrarse": {
                if (findUser("TELEFONO", p.getOrDefault("telefono", "")) != null) {
                    return one("ERROR", "El teléfono ya está registrado.");
                }
                JsonObject u = new JsonObject();
                u.addProperty("ID", String.valueOf(nextId++));
                u.addProperty("TELEFONO", p.getOrDefault("telefono", ""));
                fromForm(u, p);
                u.addProperty("CONTACTO", p.getOrDefault("telefono", ""));
                u.addProperty("POSPAGO", "0");
                u.addProperty("ACTIVACIONES", "0");
                u.addProperty("TRASPASOSALDO", "0");
                u.addProperty("DYNAMICS", "");
                u.addProperty("OTP", "INACTIVA");
                u.addProperty("SALDO", 0);
                data.getAsJsonArray("usuarios").add(u);
                send("SMS", u.get("TELEFONO").getAsString(), "Su código de verificación es " + newCode(u));
                return account(u);
            }
            case "verificaUsuario":
                if (user == null || !p.getOrDefault("codigo", "").equals(codes.get(id(user)))) {
                    return one("ERROR", "Código incorrecto.");
                }
                return one("RESULT", "Usuario verificado.");
            case "reenviaSms":
                if (user == null) {
                    return one("ERROR", "Usuario desconocido.");
                }
                send("SMS", user.get("TELEFONO").getAsString(), "Su código de verificación es " + newCode(user));
                return one("RESULT", "Código reenviado.");
            case "recoverPassw": {
                JsonObject u = findUser("IDENTIFICACION", p.getOrDefault("identificacion", ""));
                if (u == null || !u.get("TELEFONO").getAsString().equals(p.get("telefono"))) {
                    return one("ERROR", "No existe un usuario con esa identificación y teléfono.");
                }
                send("SMS", p.get("telefono"), "Su PIN es " + u.get("PASSWORD").getAsString());
                return one("MENSAJE", "Se envió su PIN por SMS al <b>" + p.get("telefono") + "</b>.");
            }
            case "getMensaje": {
                return one("MENSAJE", data.get("mensaje").getAsString());
            }
            case "getPlanes": {
                JsonArray paquetes = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("paquetes")) {
                    JsonObject pk = e.getAsJsonObject().deepCopy();
                    pk.addProperty("IMAGEN", url() + "img/" + pk.get("IMAGEN").getAsString());
                    paquetes.add(pk);
                }
                JsonObject r = new JsonObject();
                r.add("PAQUETES", paquetes);
                return r;
            }
            case "getRecarga": {
                JsonObject recarga = find(data.getAsJsonArray("recargas"), "ID", p.getOrDefault("recargaId", ""));
                if (recarga == null) {
                    return one("ERROR", "La recarga no existe.");
                }
                if (!p.getOrDefault("correo", "").matches(EMAIL)) {
                    return one("ERROR", "El correo no es válido.");
                }
                send("E-mail", p.get("correo"), "Ticket " + recarga.get("ID").getAsString() + ": " + recarga.get("FECHA").getAsString()
                        + ", teléfono " + recarga.get("TELEFONO").getAsString() + ", monto ₡" + recarga.get("MONTO").getAsString());
                return one("MENSAJE", "Ticket enviado.");
            }
            case "validateCedula": {
                String cedula = p.getOrDefault("cedula", "");
                for (JsonElement e : data.getAsJsonArray("cedulas")) {
                    JsonObject rule = e.getAsJsonObject();
                    if (cedula.matches(rule.get("patron").getAsString())) {
                        return rule.has("plan") ? one("ACEPTADO", rule.get("plan").getAsString()) : one("RECHAZADO", rule.get("rechazo").getAsString());
                    }
                }
                return one("RECHAZADO", "La cédula no tiene un formato válido.");
            }
            case "validateEmail": {
                String email = p.getOrDefault("email", "");
                if (!email.matches(EMAIL)) {
                    return one("RECHAZADO", "El correo no es válido.");
                }
                return activationEmails.contains(email) ? one("RECHAZADO", "El correo ya fue usado en otra activación.") : one("ACEPTADO", "Correo válido.");
            }
            case "validateSerie":
                return inStock("series", usedSeries, p.get("serie")) ? one("ACEPTADO", "Serie disponible.") : one("RECHAZADO", "La serie no está disponible.");
            case "sendActivacionApp": {
                if (user == null || !inStock("iccs", usedIccs, p.get("icc"))) {
                    return one("FALLO", "El ICC no está disponible.");
                }
                usedIccs.add(p.get("icc"));
                return one("RESULT", "Activación del ICC " + p.get("icc") + " registrada para " + p.get("nombre") + ".");
            }
            default:
                break;
        }
        if (user == null) {
            return known(path) ? one("ERROR", "Usuario desconocido.") : null;
        }
        switch (path) {
            case "getPerfil": {
                JsonObject r = account(user);
                for (String key : new String[]{"IDENTIFICACION", "PASSWORD", "TELEFONO", "PDV", "OTP"}) {
                    r.add(key, user.get(key));
                }
                return r;
            }
            case "updatePerfil": {
                String codigo = p.getOrDefault("codigo", "");
                if (!codigo.isEmpty()) {
                    if (!codigo.equals(codes.remove(id(user)))) {
                        return one("ERROR", "El código no es válido.");
                    }
                    user.addProperty("OTP", "ACTIVA".equals(user.get("OTP").getAsString()) ? "INACTIVA" : "ACTIVA");
                }
                fromForm(user, p);
                user.addProperty("CONTACTO", p.getOrDefault("contacto", ""));
                return one("RESULT", "Perfil actualizado.");
            }
            case "getSaldo": {
                JsonObject r = new JsonObject();
                r.add("SALDO", user.get("SALDO"));
                return r;
            }
            case "hacerRecarga": {
                boolean superRecarga = "1".equals(p.get("superRecarga"));
                long monto = amount(p.get("monto"));
                if (superRecarga) {
                    JsonObject pk = find(data.getAsJsonArray("paquetes"), "ID", p.getOrDefault("codigo", ""));
                    if (pk == null || amount(pk.get("MONTO").getAsString()) != monto) {
                        return one("ERROR", "El paquete no es válido.");
                    }
                }
                JsonObject refused = debit(user, monto, "la recarga");
                if (refused != null) {
                    return refused;
                }
                JsonObject recarga = movement(user, p.get("telefono"), monto);
                recarga.addProperty("ID", String.valueOf(nextId++));
                recarga.addProperty("SUPER", superRecarga ? 1 : 0);
                data.getAsJsonArray("recargas").add(recarga);
                JsonObject r = one("RESULT", "Recarga de ₡" + monto + " al " + p.get("telefono") + " realizada con éxito.");
                r.add("RECARGAID", recarga.get("ID"));
                return r;
            }
            case "traspasoSaldo": {
                JsonObject destino = findUser("TELEFONO", p.getOrDefault("telefono", ""));
                long monto = amount(p.get("monto"));
                if (destino == null || destino == user) {
                    return one("ERROR", "El teléfono no pertenece a otro usuario.");
                }
                JsonObject refused = debit(user, monto, "el traspaso");
                if (refused != null) {
                    return refused;
                }
                destino.addProperty("SALDO", destino.get("SALDO").getAsLong() + monto);
                data.getAsJsonArray("traspasos").add(movement(user, p.get("telefono"), monto));
                return one("RESULT", "Traspaso de ₡" + monto + " al " + p.get("telefono") + " realizado.");
            }
            case "getHistorial":
                return history("recargas", user, p);
            case "getHistorialTraspasoSaldo":
                return history("traspasos", user, p);
            case "activarPospago": {
                if (!jpeg(p.get("imagenFrontal")) || !jpeg(p.get("imagenTrasera"))) {
                    return one("ERROR", "Las fotos de la cédula no son imágenes JPEG.");
                }
                if (!inStock("series", usedSeries, p.get("serie"))) {
                    return one("ERROR", "La serie no está disponible.");
                }
                usedSeries.add(p.get("serie"));
                activationEmails.add(p.getOrDefault("correo", ""));
                return one("RESULT", "Activación pospago registrada para " + p.get("nombre") + " " + p.get("apellido1") + ".");
            }
            default:
                return null;
        }
    }

    private static boolean known(String path) {
        return path.matches("getPerfil|updatePerfil|getSaldo|hacerRecarga|traspasoSaldo|getHistorial|getHistorialTraspasoSaldo|activarPospago");
    }

    /** The plain-text replies of validacionOtp, by tipo. */
    private String otp(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return "Usuario desconocido.";
        }
        String tipo = p.getOrDefault("tipo", "");
        if (tipo.equals("ENVIA_SMS") || tipo.equals("ENVIA_EMAIL")) {
            String to = user.get(tipo.equals("ENVIA_SMS") ? "CONTACTO" : "CORREO").getAsString();
            if (to.isEmpty()) {
                return "SIN_DESTINO";
            }
            send(tipo.equals("ENVIA_SMS") ? "SMS" : "E-mail", to, "Su código de validación es " + newCode(user));
            return "OK";
        }
        if (!p.getOrDefault("codigo", "").equals(codes.get(id(user)))) {
            return "El código ingresado no es válido.";
        }
        codes.remove(id(user));
        if (tipo.equals("DESLIGAR")) {
            devices.remove(id(user));
            return "La sesión del dispositivo fue limpiada.";
        }
        devices.put(id(user), p.getOrDefault("deviceId", ""));
        return "OK";
    }

    private JsonObject history(String kind, JsonObject user, Map<String, String> p) {
        JsonArray results = new JsonArray();
        long total = 0;
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonObject m = e.getAsJsonObject();
            String[] fecha = m.get("FECHA").getAsString().split("[- ]");
            if (m.get("USER").getAsString().equals(id(user)) && matches(p.get("ano"), fecha[0])
                    && matches(p.get("mes"), fecha[1]) && matches(p.get("dia"), fecha[2])) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"FECHA", "TELEFONO", "MONTO", "ESTADO", "SUPER"}) {
                    if (m.has(key)) {
                        row.add(key, m.get(key));
                    }
                }
                results.add(row);
                total += m.get("MONTO").getAsLong();
            }
        }
        JsonObject r = new JsonObject();
        r.add("RESULTS", results);
        r.addProperty("CANTIDAD", results.size());
        r.addProperty("MONTO_TOTAL", total);
        return r;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || Integer.parseInt(filter) == Integer.parseInt(value);
    }

    private static JsonObject movement(JsonObject user, String telefono, long monto) {
        JsonObject m = new JsonObject();
        m.add("USER", user.get("ID"));
        m.addProperty("FECHA", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        m.addProperty("TELEFONO", telefono);
        m.addProperty("MONTO", monto);
        m.addProperty("ESTADO", 1);
        return m;
    }

    /** The account fields that both registrarse and updatePerfil take from their form. */
    private static void fromForm(JsonObject user, Map<String, String> p) {
        user.addProperty("IDENTIFICACION", p.getOrDefault("identificacion", ""));
        user.addProperty("PASSWORD", p.getOrDefault("passw", ""));
        user.addProperty("NOMBRE", p.getOrDefault("nombre", ""));
        user.addProperty("APELLIDOS", p.getOrDefault("apellidos", ""));
        user.addProperty("CORREO", p.getOrDefault("correo", ""));
        user.addProperty("PDV", p.getOrDefault("pdv", ""));
    }

    /** Takes monto off the user's balance, or returns the ERROR that refuses it. */
    private static JsonObject debit(JsonObject user, long monto, String what) {
        if (monto <= 0) {
            return one("ERROR", "El monto no es válido.");
        }
        if (user.get("SALDO").getAsLong() < monto) {
            return one("ERROR", "Saldo insuficiente para realizar " + what + ".");
        }
        user.addProperty("SALDO", user.get("SALDO").getAsLong() - monto);
        return null;
    }

    private static long amount(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean jpeg(String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
            return b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean inStock(String kind, Set<String> used, String item) {
        for (JsonElement e : data.getAsJsonArray(kind)) {
            if (e.getAsString().equals(item)) {
                return !used.contains(item);
            }
        }
        return false;
    }

    private String newCode(JsonObject user) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(id(user), code);
        return code;
    }

    private static void send(String channel, String to, String text) {
        System.out.println("[stand-in " + channel + " to " + to + "] " + text);
    }

    private JsonObject findUser(String key, String value) {
        return find(data.getAsJsonArray("usuarios"), key, value);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String id(JsonObject user) {
        return user.get("ID").getAsString();
    }

    private static JsonObject account(JsonObject user) {
        JsonObject r = new JsonObject();
        for (String key : new String[]{"ID", "NOMBRE", "APELLIDOS", "POSPAGO", "ACTIVACIONES", "DYNAMICS", "TRASPASOSALDO", "CONTACTO", "CORREO"}) {
            r.add(key, user.get(key));
        }
        return r;
    }

    /** A reply with one key, such as {"RESULT": text} or {"ERROR": text}. */
    private static JsonObject one(String key, String text) {
        JsonObject r = new JsonObject();
        r.addProperty(key, text);
        return r;
    }
}
