// Stand-in for the company's backend API (the server at the URLCONEXION preference), which can't
// be had here. A small HTTP server on 127.0.0.1 that serves the OAuth2 token endpoint and the
// api/mostrador/... calls the app makes, computing each answer from the request and from the
// state it keeps in memory while it runs (tokens, clock-ins and pauses per contract, face
// collections with their images). Users, workers, contracts and pauses come from seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final String TOKEN_PATH = "oauth/v2/token";
    private static final String API = "api/mostrador/";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    /** pausa_id sent when the worker picks no pause: the clock-out. */
    private static final String NO_PAUSE = "-1";
    private static final int STATE_IN = 1;
    private static final int STATE_OUT = 2;
    private static final List<String> POST_ROUTES = Arrays.asList("create-fichaje-user",
            "create-fichaje-contrato", "create-fichaje-contrato-pausa", "check-dni", "create-collection",
            "create-face", "search-face", "delete-face");

    private final HttpServer server;
    private final Seed seed;

    private long tokenLifetimeSeconds = 3600;
    private long refreshLifetimeSeconds = 14 * 24 * 3600;
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();

    /** Last fichaje_estado_id per contract id; absent means never clocked in. */
    private final Map<Integer, Integer> contractStates = new HashMap<>();
    private final Map<String, List<Face>> collections = new LinkedHashMap<>();

    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server with the seed data on a free loopback port.
     */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        return backend;
    }

    /**
     * Base URL as URLCONEXION holds it: ends in "/", and the app appends paths without one.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Lifetime of access tokens issued from now on. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Every access token issued so far counts as expired; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        for (Token token : accessTokens.values()) {
            token.expiresAt = 0;
        }
    }

    /** Requests received for a path as the app writes it (no leading "/"). */
    public synchronized int requestCount(String path) {
        Integer count = requestCounts.get(path);
        return count == null ? 0 : count;
    }

    /** Form or multipart text fields of the last request to a path, or null when none came. */
    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> params = lastParams.get(path);
        return params == null ? null : new HashMap<>(params);
    }

    /** Puts a face into a collection (created when missing), as create-face would. */
    public synchronized void addFace(String collectionId, String userId, byte[] image) {
        List<Face> faces = collections.get(collectionId);
        if (faces == null) {
            faces = new ArrayList<>();
            collections.put(collectionId, faces);
        }
        faces.add(new Face(userId, image));
    }

    // region Dispatch

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
                parseForm(exchange.getRequestURI().getRawQuery(), params);
            }
            requestCounts.merge(path, 1, Integer::sum);
            lastParams.put(path, params);

            if (path.equals(TOKEN_PATH)) {
                token(exchange, params);
                return;
            }
            if (!path.startsWith("api/")) {
                send(exchange, 404, TEXT, "Ruta no encontrada: " + path);
                return;
            }
            String username = authenticate(exchange);
            if (username == null) {
                return;
            }
            String route = path.startsWith(API) ? path.substring(API.length()) : path;
            boolean getRoute = route.equals("get-contratos") || route.startsWith("get-collections/");
            if (!POST_ROUTES.contains(route) && !getRoute) {
                send(exchange, 404, TEXT, "Ruta no encontrada: " + path);
            } else if (getRoute != exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, TEXT, "Método no admitido: " + exchange.getRequestMethod());
            } else if (route.equals("get-contratos")) {
                send(exchange, 200, JSON, new Gson().toJson(seed.user(username).contracts));
            } else if (getRoute) {
                getCollection(exchange, route.substring("get-collections/".length()));
            } else if (route.equals("create-fichaje-user")) {
                fichajeUser(exchange, params);
            } else if (route.equals("create-fichaje-contrato")) {
                fichajeContrato(exchange, params);
            } else if (route.equals("create-fichaje-contrato-pausa")) {
                fichajeContratoPausa(exchange, params);
            } else if (route.equals("check-dni")) {
                checkDni(exchange, params);
            } else if (route.equals("create-collection")) {
                createCollection(exchange, params);
            } else if (route.equals("create-face")) {
                createFace(exchange, params, files);
            } else if (route.equals("search-face")) {
                searchFace(exchange, params, files);
            } else {
                deleteFace(exchange, params);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, TEXT, "Error interno: " + e);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, JSON, json.toString());
    }

    // endregion Dispatch

    // region OAuth2

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            oauthError(exchange, 405, "invalid_request", "The token endpoint takes POST only");
            return;
        }
        String clientId = params.get("client_id");
        String clientSecret = params.get("client_secret");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (clientId == null && basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            clientId = pair[0];
            clientSecret = pair.length > 1 ? pair[1] : null;
        }
        if (!seed.knowsClient(clientId, clientSecret)) {
            oauthError(exchange, 401, "invalid_client", "Client authentication failed");
            return;
        }
        String grantType = params.get("grant_type");
        String username;
        if ("password".equals(grantType)) {
            String name = params.get("username");
            String password = params.get("password");
            if (name == null || password == null) {
                oauthError(exchange, 400, "invalid_request", "username and password are required");
                return;
            }
            User user = seed.user(name);
            if (user == null || !user.password.equals(password)) {
                oauthError(exchange, 400, "invalid_grant", "Invalid username and password combination");
                return;
            }
            username = user.username;
        } else if ("refresh_token".equals(grantType)) {
            String refresh = params.get("refresh_token");
            if (refresh == null) {
                oauthError(exchange, 400, "invalid_request", "refresh_token is required");
                return;
            }
            Token old = refreshTokens.remove(refresh);
            if (old == null || old.expired()) {
                oauthError(exchange, 400, "invalid_grant", "Invalid refresh token");
                return;
            }
            username = old.username;
        } else {
            oauthError(exchange, 400, "unsupported_grant_type", "Invalid grant_type parameter or parameter missing");
            return;
        }

        String access = newTokenValue();
        String refresh = newTokenValue();
        long now = System.currentTimeMillis();
        accessTokens.put(access, new Token(username, now + tokenLifetimeSeconds * 1000));
        refreshTokens.put(refresh, new Token(username, now + refreshLifetimeSeconds * 1000));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("expires_in", tokenLifetimeSeconds);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("refresh_token", refresh);
        sendJson(exchange, 200, answer);
    }

    private void oauthError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        sendJson(exchange, status, answer);
    }

    private static String newTokenValue() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The user of a valid bearer token, or null after answering 401.
     */
    private String authenticate(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\"");
            oauthError(exchange, 401, "invalid_request", "No bearer token in the request");
            return null;
        }
        Token token = accessTokens.get(header.substring("Bearer ".length()).trim());
        if (token == null || token.expired()) {
            String description = token == null ? "The access token provided is invalid."
                    : "The access token provided has expired.";
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Bearer error=\"invalid_token\", error_description=\"" + description + "\"");
            oauthError(exchange, 401, "invalid_token", description);
            return null;
        }
        return token.username;
    }

    // endregion OAuth2

    // region Fichajes

    private void fichajeUser(HttpExchange exchange, Map<String, String> params) throws IOException {
        String data = params.get("data");
        if (data == null || data.trim().isEmpty()) {
            send(exchange, 400, TEXT, "Falta el identificador del trabajador");
            return;
        }
        Worker worker = seed.worker(data.trim());
        if (worker == null) {
            send(exchange, 404, TEXT, "No existe ningún trabajador con el identificador " + data);
            return;
        }
        if (worker.contracts.size() > 1) {
            JsonArray contracts = new JsonArray();
            for (WorkerContract contract : worker.contracts) {
                contracts.add(contract.summary());
            }
            sendJson(exchange, 201, contracts);
            return;
        }
        WorkerContract contract = worker.contracts.get(0);
        if (state(contract) == STATE_IN && !contract.pauses.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("contrato_id", contract.contractId);
            answer.add("pausas", pauseList(contract));
            sendJson(exchange, 202, answer);
            return;
        }
        sendJson(exchange, 200, toggle(worker, contract));
    }

    private void fichajeContrato(HttpExchange exchange, Map<String, String> params) throws IOException {
        Worker worker = seed.workerOfContract(params.get("data"));
        if (worker == null) {
            send(exchange, 404, TEXT, "No existe el contrato " + params.get("data"));
            return;
        }
        WorkerContract contract = worker.contract(params.get("data"));
        if (state(contract) == STATE_IN && !contract.pauses.isEmpty()) {
            sendJson(exchange, 201, pauseList(contract));
            return;
        }
        sendJson(exchange, 200, toggle(worker, contract));
    }

    private void fichajeContratoPausa(HttpExchange exchange, Map<String, String> params) throws IOException {
        Worker worker = seed.workerOfContract(params.get("data"));
        if (worker == null) {
            send(exchange, 404, TEXT, "No existe el contrato " + params.get("data"));
            return;
        }
        WorkerContract contract = worker.contract(params.get("data"));
        String pauseId = params.get("pausa_id");
        if (pauseId == null) {
            send(exchange, 400, TEXT, "Falta la pausa");
            return;
        }
        int state = state(contract);
        if (pauseId.equals(NO_PAUSE)) {
            if (state == STATE_OUT) {
                send(exchange, 409, TEXT, "El contrato no tiene ninguna entrada abierta");
                return;
            }
            sendJson(exchange, 200, record(worker, contract, STATE_OUT, "Salida"));
            return;
        }
        Pause pause = contract.pauses.contains(pauseId) ? seed.pause(pauseId) : null;
        if (pause == null) {
            send(exchange, 404, TEXT, "La pausa " + pauseId + " no existe para este contrato");
            return;
        }
        if (state != STATE_IN) {
            send(exchange, 409, TEXT, "Solo se puede iniciar una pausa tras una entrada");
            return;
        }
        sendJson(exchange, 200, record(worker, contract, pause.stateId, "Pausa: " + pause.name));
    }

    /** Out -> in, in -> out, on a pause -> back in. */
    private JsonObject toggle(Worker worker, WorkerContract contract) {
        int state = state(contract);
        if (state == STATE_OUT) {
            return record(worker, contract, STATE_IN, "Entrada");
        } else if (state == STATE_IN) {
            return record(worker, contract, STATE_OUT, "Salida");
        }
        return record(worker, contract, STATE_IN, "Fin de pausa");
    }

    private JsonObject record(Worker worker, WorkerContract contract, int stateId, String stateName) {
        contractStates.put(contract.contractId, stateId);
        JsonObject answer = new JsonObject();
        answer.addProperty("fichaje_estado_id", stateId);
        answer.addProperty("fichaje_estado_name", stateName);
        answer.addProperty("contrato_fullname", worker.name);
        return answer;
    }

    private int state(WorkerContract contract) {
        Integer state = contractStates.get(contract.contractId);
        return state == null ? STATE_OUT : state;
    }

    private JsonArray pauseList(WorkerContract contract) {
        JsonArray pauses = new JsonArray();
        for (String id : contract.pauses) {
            Pause pause = seed.pause(id);
            JsonObject option = new JsonObject();
            option.addProperty("id", pause.id);
            option.addProperty("nombre", pause.name);
            pauses.add(option);
        }
        return pauses;
    }

    private void checkDni(HttpExchange exchange, Map<String, String> params) throws IOException {
        String dni = params.get("data");
        Worker worker = null;
        for (Worker candidate : seed.workers) {
            if (dni != null && candidate.dni.equalsIgnoreCase(dni.trim())) {
                worker = candidate;
            }
        }
        if (worker == null) {
            send(exchange, 404, TEXT, "El DNI " + dni + " no pertenece a ningún trabajador");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("dni", worker.dni);
        answer.addProperty("nombre", worker.name);
        sendJson(exchange, 200, answer);
    }

    // endregion Fichajes

    // region Face collections

    private void getCollection(HttpExchange exchange, String collectionId) throws IOException {
        List<Face> faces = collections.get(collectionId);
        if (faces == null) {
            send(exchange, 200, JSON, "null");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("CollectionId", collectionId);
        answer.addProperty("FaceCount", faces.size());
        sendJson(exchange, 200, answer);
    }

    private void createCollection(HttpExchange exchange, Map<String, String> params) throws IOException {
        String collectionId = params.get("idCollection");
        if (collectionId == null || collectionId.isEmpty()) {
            send(exchange, 400, TEXT, "Falta idCollection");
            return;
        }
        if (collections.containsKey(collectionId)) {
            send(exchange, 409, TEXT, "La colección " + collectionId + " ya existe");
            return;
        }
        collections.put(collectionId, new ArrayList<>());
        JsonObject data = new JsonObject();
        data.addProperty("CollectionId", collectionId);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        sendJson(exchange, 200, answer);
    }

    private void createFace(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        String collectionId = params.get("idCollection");
        String userId = params.get("idUser");
        byte[] image = files.get("image");
        if (userId == null || image == null || image.length == 0) {
            send(exchange, 400, TEXT, "Faltan idUser o la imagen");
            return;
        }
        List<Face> faces = collections.get(collectionId);
        if (faces == null) {
            send(exchange, 404, TEXT, "No existe la colección " + collectionId);
            return;
        }
        Face face = new Face(userId, image);
        faces.add(face);
        JsonObject record = new JsonObject();
        record.add("Face", face.json());
        JsonArray records = new JsonArray();
        records.add(record);
        JsonObject data = new JsonObject();
        data.add("FaceRecords", records);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        sendJson(exchange, 200, answer);
    }

    private void searchFace(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        byte[] image = files.get("image");
        if (image == null || image.length == 0) {
            send(exchange, 400, TEXT, "Falta la imagen");
            return;
        }
        JsonArray matches = new JsonArray();
        List<Face> faces = collections.get(params.get("idCollection"));
        if (faces != null) {
            for (Face face : faces) {
                // Only an image byte for byte equal to a stored one matches, always scored 100.0;
                // a face search service compares the faces themselves, so a different photo of the
                // same person finds nothing here.
                if (Arrays.equals(face.image, image)) {
                    JsonObject match = new JsonObject();
                    match.addProperty("Similarity", 100.0);
                    match.add("Face", face.json());
                    matches.add(match);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("FaceMatches", matches);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        sendJson(exchange, 200, answer);
    }

    private void deleteFace(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userId = params.get("idUser");
        JsonArray deleted = new JsonArray();
        List<Face> faces = collections.get(params.get("idCollection"));
        if (faces != null) {
            for (int i = faces.size() - 1; i >= 0; i--) {
                if (faces.get(i).userId.equals(userId)) {
                    deleted.add(faces.remove(i).faceId);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("DeletedFaces", deleted);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        sendJson(exchange, 200, answer);
    }

    // endregion Face collections

    // region Request bodies

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Text parts go to fields, parts with a filename to files, both by their form name.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields,
                                       Map<String, byte[]> files) {
        Matcher m = BOUNDARY.matcher(contentType);
        String boundary;
        if (m.find()) {
            boundary = m.group(1);
        } else {
            // No boundary in the header: take it from the body's first delimiter line.
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (lineEnd < 2 || body[0] != '-' || body[1] != '-') {
                return;
            }
            boundary = new String(body, 2, lineEnd - 2, StandardCharsets.ISO_8859_1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd >= 0 && headersEnd <= end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(end, headersEnd + 4));
                if (name.find()) {
                    if (filename.find()) {
                        files.put(name.group(1), content);
                    } else {
                        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // endregion Request bodies

    // region State and seed

    private static class Token {
        final String username;
        long expiresAt;

        Token(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    private static class Face {
        final String faceId = UUID.randomUUID().toString();
        final String userId;
        final byte[] image;

        Face(String userId, byte[] image) {
            this.userId = userId;
            this.image = image;
        }

        JsonObject json() {
            JsonObject face = new JsonObject();
            face.addProperty("FaceId", faceId);
            face.addProperty("ExternalImageId", userId);
            return face;
        }
    }

    private static class Seed {
        @SerializedName("clientes")
        List<Client> clients;
        @SerializedName("usuarios")
        List<User> users;
        @SerializedName("pausas")
        List<Pause> pauses;
        @SerializedName("trabajadores")
        List<Worker> workers;

        boolean knowsClient(String clientId, String clientSecret) {
            for (Client client : clients) {
                if (client.id.equals(clientId) && client.secret.equals(clientSecret)) {
                    return true;
                }
            }
            return false;
        }

        User user(String username) {
            for (User user : users) {
                if (user.username.equalsIgnoreCase(username)) {
                    return user;
                }
            }
            return null;
        }

        Pause pause(String id) {
            for (Pause pause : pauses) {
                if (pause.id.equals(id)) {
                    return pause;
                }
            }
            return null;
        }

        /** A worker by their DNI (any case) or their worker id, as keypad, QR and faces send it. */
        Worker worker(String data) {
            for (Worker worker : workers) {
                if (worker.dni.equalsIgnoreCase(data) || worker.id.equals(data)) {
                    return worker;
                }
            }
            return null;
        }

        Worker workerOfContract(String contractId) {
            for (Worker worker : workers) {
                if (worker.contract(contractId) != null) {
                    return worker;
                }
            }
            return null;
        }
    }

    private static class Client {
        @SerializedName("client_id")
        String id;
        @SerializedName("client_secret")
        String secret;
    }

    private static class User {
        String username;
        String password;
        /** Sent back as they are by get-contratos. */
        @SerializedName("contratos")
        JsonArray contracts;
    }

    private static class Pause {
        String id;
        @SerializedName("nombre")
        String name;
        @SerializedName("fichaje_estado_id")
        int stateId;
    }

    private static class Worker {
        String id;
        String dni;
        @SerializedName("nombre")
        String name;
        @SerializedName("contratos")
        List<WorkerContract> contracts;

        WorkerContract contract(String contractId) {
            for (WorkerContract contract : contracts) {
                if (String.valueOf(contract.contractId).equals(contractId)) {
                    return contract;
                }
            }
            return null;
        }
    }

    private static class WorkerContract {
        @SerializedName("contrato_id")
        int contractId;
        @SerializedName("empresa_id")
        int companyId;
        @SerializedName("empresa_name")
        String companyName;
        @SerializedName("grupo_empresa")
        int companyGroup;
        /** Ids of the pauses this contract may take. */
        @SerializedName("pausas")
        List<String> pauses;

        JsonObject summary() {
            JsonObject contract = new JsonObject();
            contract.addProperty("contrato_id", contractId);
            contract.addProperty("empresa_id", companyId);
            contract.addProperty("empresa_name", companyName);
            contract.addProperty("grupo_empresa", companyGroup);
            return contract;
        }
    }

    // endregion State and seed
}
