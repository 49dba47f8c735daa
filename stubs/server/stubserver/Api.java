// Stand-in for the app's JSON API, https://<server>:8080/API_V2.31/: token, user, menu,
// catalogue, search, favourites, PIN, live-TV guide and sports answers, computed from the data
// file and the request. The device lookup always finds no user and the login always refuses.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

class Api {

    static final String BASE = "/API_V2.31/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String LIVE_TV_TYPE = "6", SPORTS_TYPE = "8";
    static final long FAVOURITES_CATEGORY = 218;

    private JSONObject data;
    /** The users with what changes: favourites and the adult flag. */
    private JSONArray users;
    /** Issued tokens; they outlive reset(). */
    private final Set<String> tokens = new HashSet<>();
    /** The host of the request being answered, for image and video URLs. */
    private String host;

    /** A refused request: status and message. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    synchronized void reset(JSONObject data) throws JSONException {
        this.data = data;
        this.users = new JSONArray(data.getJSONArray("users").toString());
    }

    synchronized Reply answer(String rawPath, String rawQuery, String authorization, String body, String host)
            throws Exception {
        if (!rawPath.startsWith(BASE)) {
            return Reply.json(404, error("no existe: " + rawPath));
        }
        this.host = host;
        String route = rawPath.substring(BASE.length());
        Map<String, String> q = params(rawQuery);
        try {
            // Calls the app makes without a token.
            switch (route) {
                case "oauth/token":
                    q.putAll(params(body));
                    return token(authorization, q);
                case "usuario/dispositivo":
                    return Reply.json(200, userAnswer(null, ""));
                case "usuario/login":
                    return Reply.json(200, userAnswer(userByName(q.get("usuario")), data.getString("loginMessage")));
                case "usuario/cerrarSesion":
                    return Reply.json(200, new JSONObject().put("mensaje", "Sesión cerrada"));
                case "usuario/pin":
                    return Reply.json(200, pin(q));
                default:
                    break;
            }
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring("Bearer ".length()))) {
                return Reply.json(401, new JSONObject().put("error", "invalid_token")
                        .put("error_description", "Token de acceso inválido o ausente"));
            }
            switch (route) {
                case "usuario/adultos":
                    return Reply.json(200, adults(q));
                case "menu/items":
                    return Reply.json(200, new JSONObject().put("Rows", menu()));
                case "categorias":
                    return Reply.json(200, categories(need(q, "tipo")));
                case "contenido/lista":
                    return Reply.json(200, contentList(q));
                case "movies/porId":
                    return Reply.json(200, movieJson(movie(number(q, "cve"))));
                case "movies/detalle":
                    return Reply.json(200, movieDetail(movie(number(q, "cve"))));
                case "series/temporadas":
                    return Reply.json(200, seasons(serie(number(q, "cveSerie"))));
                case "series/capitulos":
                    return Reply.json(200, episodes(serie(number(q, "cveSerie")), need(q, "temporada")));
                case "search":
                    return Reply.json(200, search(need(q, "query")));
                case "favoritos/insertar":
                    return Reply.json(200, toggleFavourite(q));
                case "livetv/getUserAgent":
                    return Reply.json(200, new JSONObject().put("user-agent", data.getString("userAgent")));
                case "livetv/categorias":
                    return Reply.json(200, new JSONObject().put("Rows", LIVE_TV_TYPE.equals(need(q, "tipoContenido"))
                            ? withoutKeys(data.getJSONObject("live").getJSONArray("categorias")) : new JSONArray()));
                case "livetv/epg":
                    return Reply.json(200, channelsOfCategory(number(q, "categoria")));
                case "livetv/epgFavoritos":
                    return Reply.json(200, favouriteChannels(number(q, "cveUsuario")));
                case "livetv/canal":
                    return Reply.json(200, stream("canal_", find(channels(), "cve", number(q, "cve"), "canal")));
                case "sports/categorias":
                    return Reply.json(200, SPORTS_TYPE.equals(need(q, "tipoContenido"))
                            ? sportsCategories() : new JSONArray());
                case "sports/eventos":
                    return Reply.json(200, events(q.containsKey("categoria") ? number(q, "categoria") : null));
                case "sports/canalesFijos":
                    return Reply.json(200, fixedChannels());
                case "sports/evento":
                    return Reply.json(200, stream("evento_", find(sports().getJSONArray("eventos"), "id", number(q, "cve"), "evento")));
                default:
                    return Reply.json(404, error("no existe: " + rawPath));
            }
        } catch (Refusal r) {
            return Reply.json(r.status, error(r.getMessage()));
        }
    }

    // ---------------------------------------------------------------- token and users

    private Reply token(String authorization, Map<String, String> form) throws Exception {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return Reply.json(401, new JSONObject().put("error", "unauthorized")
                    .put("error_description", "Falta la autenticación del cliente"));
        }
        if (!"password".equals(form.get("grant_type"))) {
            return Reply.json(400, new JSONObject().put("error", "unsupported_grant_type")
                    .put("error_description", "grant_type debe ser password"));
        }
        JSONObject user = userByName(form.get("username"));
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return Reply.json(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "Usuario o contraseña incorrectos"));
        }
        // Each token is only added to a set and never checked for age, so it stays valid for as
        // long as this object lives, across reset() too, even though the answer gives expires_in
        // as 86400 seconds, which under OAuth 2.0 means a lifetime of one day.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return Reply.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", 86400).put("scope", "read"));
    }

    /**
     * The user answer of the device lookup and the login: never an active user. The lookup
     * (user null) is "no user on this device"; the login names the user but refuses.
     */
    private JSONObject userAnswer(JSONObject user, String message) throws JSONException {
        return new JSONObject()
                .put("status", false)
                .put("adultos", user != null && user.getBoolean("adultos"))
                .put("cve", 0)
                .put("usuario", user == null ? "" : user.getString("usuario"))
                .put("passwordStr", "")
                .put("fecha_vencimiento", JSONObject.NULL)
                .put("bloqueo", false)
                .put("esDemo", false)
                .put("mensaje", message);
    }

    private JSONObject pin(Map<String, String> q) throws Exception {
        JSONObject user = userByName(q.get("usuario"));
        JSONObject answer = new JSONObject().put("adultos", false);
        if (user == null || !user.getString("password").equals(q.get("password"))) {
            return answer.put("mensaje", "Usuario no encontrado");
        }
        if (!user.getString("pin").equals(q.get("pin"))) {
            return answer.put("mensaje", "Pin Incorrecto");
        }
        if (!user.getBoolean("adultos")) {
            return answer.put("mensaje", "Contenido para adultos desactivado");
        }
        return answer.put("adultos", true).put("mensaje", "Pin correcto");
    }

    /** Switches the user's adult content on or off, behind the PIN. */
    private JSONObject adults(Map<String, String> q) throws Exception {
        JSONObject user = user(number(q, "cveUsuario"));
        if (user == null) {
            return new JSONObject().put("message", "Usuario no encontrado");
        }
        if (!user.getString("pin").equals(q.get("pin"))) {
            return new JSONObject().put("message", "Pin Incorrecto");
        }
        boolean on = !user.getBoolean("adultos");
        user.put("adultos", on);
        return new JSONObject().put("message", on ? "Contenido para adultos activado" : "Contenido para adultos desactivado");
    }

    private JSONObject user(long cve) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getLong("cve") == cve) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userByName(String name) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("usuario").equals(name)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- favourites

    /** Content types as the app sends them: 1 movie (adult ones too), 2 series, 6 live channel. */
    private JSONObject toggleFavourite(Map<String, String> q) throws Exception {
        long id = number(q, "cveContenido");
        String type = need(q, "cveTipoContenido");
        JSONObject user = user(number(q, "cveUsuario"));
        if (user == null) {
            return new JSONObject().put("message", "Usuario no encontrado");
        }
        boolean exists;
        switch (type) {
            case "1":
                exists = findOrNull(data.getJSONArray("movies"), "cve", id) != null
                        || findOrNull(data.getJSONArray("xxx"), "cve", id) != null;
                break;
            case "2":
                exists = findOrNull(data.getJSONArray("series"), "cve", id) != null;
                break;
            case LIVE_TV_TYPE:
                exists = findOrNull(channels(), "cve", id) != null;
                break;
            default:
                throw new Refusal(400, "tipo de contenido desconocido: " + type);
        }
        if (!exists) {
            throw new Refusal(404, "contenido no encontrado: " + id);
        }
        JSONArray favourites = favourites(user, type);
        for (int i = 0; i < favourites.length(); i++) {
            if (favourites.getLong(i) == id) {
                favourites.remove(i);
                return new JSONObject().put("message", "eliminado");
            }
        }
        favourites.put(id);
        return new JSONObject().put("message", "agregado");
    }

    private JSONArray favourites(JSONObject user, String type) throws JSONException {
        JSONObject all = user.getJSONObject("favoritos");
        if (!all.has(type)) {
            all.put(type, new JSONArray());
        }
        return all.getJSONArray(type);
    }

    // ---------------------------------------------------------------- menu and catalogue

    private JSONArray menu() throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray items = data.getJSONArray("menu");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("id", item.getLong("id"));
            row.put("url", image(item.getString("url")));
            row.put("id_parent", item.optLong("id_parent", 0));
            for (String key : new String[]{"type_content", "type_filter", "type_activity", "url_category_api"}) {
                row.put(key, item.has(key) ? item.get(key) : JSONObject.NULL);
            }
            row.put("url_background", item.has("url_background") ? image(item.getString("url_background")) : JSONObject.NULL);
            row.put("level", item.optInt("level", 0));
            rows.put(row);
        }
        return rows;
    }

    private JSONArray categories(String type) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray categories = categoriesOf(type);
        for (int i = 0; i < categories.length(); i++) {
            long cve = categories.getJSONObject(i).getLong("cve");
            out.put(new JSONObject().put("cve", cve)
                    .put("categoria", categories.getJSONObject(i).getString("categoria"))
                    .put("poster", image("categorias/" + cve + "/poster.jpg"))
                    .put("icono", image("categorias/" + cve + "/icono.png")));
        }
        return out;
    }

    private JSONArray categoriesOf(String type) throws Exception {
        JSONObject all = data.getJSONObject("categorias");
        if (!all.has(type)) {
            throw new Refusal(400, "tipo desconocido: " + type);
        }
        return all.getJSONArray(type);
    }

    /** Filters: Todos, Estrenos (six newest), Categoria (cve), Por_Id (cve), *_Fav (cveUsuario). */
    private JSONArray contentList(Map<String, String> q) throws Exception {
        String type = need(q, "tipo");
        String filter = need(q, "filtro");
        JSONArray items = itemsOf(type);
        List<JSONObject> chosen = new ArrayList<>();
        if (filter.endsWith("_Fav")) {
            JSONObject user = user(number(q, "cveUsuario"));
            if (user != null) {
                JSONArray ids = favourites(user, type.equals("Series") ? "2" : "1");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject item = findOrNull(items, "cve", ids.getLong(i));
                    if (item != null) {
                        chosen.add(item);
                    }
                }
            }
        } else {
            switch (filter) {
                case "Todos":
                    chosen = list(items);
                    break;
                case "Estrenos":
                    chosen = list(items);
                    chosen.sort((a, b) -> b.optString("fecha").compareTo(a.optString("fecha")));
                    chosen = chosen.subList(0, Math.min(6, chosen.size()));
                    break;
                case "Categoria":
                    long category = number(q, "cve");
                    for (JSONObject item : list(items)) {
                        if (contains(item.getJSONArray("cats"), category)) {
                            chosen.add(item);
                        }
                    }
                    break;
                case "Por_Id":
                    chosen.add(find(items, "cve", number(q, "cve"), type));
                    break;
                default:
                    throw new Refusal(400, "filtro desconocido: " + filter);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : chosen) {
            out.put(type.equals("Series") ? serieJson(item) : movieJson(item));
        }
        return out;
    }

    private JSONArray itemsOf(String type) throws Exception {
        switch (type) {
            case "Movies":
                return data.getJSONArray("movies");
            case "Series":
                return data.getJSONArray("series");
            case "XXX":
                return data.getJSONArray("xxx");
            default:
                throw new Refusal(400, "tipo desconocido: " + type);
        }
    }

    private JSONObject movie(long cve) throws Exception {
        JSONObject movie = findOrNull(data.getJSONArray("movies"), "cve", cve);
        return movie != null ? movie : find(data.getJSONArray("xxx"), "cve", cve, "película");
    }

    private JSONObject serie(long cve) throws Exception {
        return find(data.getJSONArray("series"), "cve", cve, "serie");
    }

    private boolean isAdult(JSONObject movie) throws JSONException {
        return findOrNull(data.getJSONArray("movies"), "cve", movie.getLong("cve")) == null;
    }

    /** The keys Movie.buildMovie reads. */
    private JSONObject movieJson(JSONObject m) throws Exception {
        boolean adult = isAdult(m);
        long cve = m.getLong("cve");
        String dir = (adult ? "adultos/" : "peliculas/") + cve + "/";
        JSONObject o = new JSONObject();
        if (m.has("audio")) {
            o.put("audio", m.getJSONObject("audio"));
        }
        o.put("cve", cve);
        o.put("titulo", m.getString("titulo"));
        o.put("titulo_latino", m.getString("titulo_latino"));
        o.put("poster", image(dir + "poster.jpg"));
        o.put("poster_eng", image(dir + "poster_eng.jpg"));
        o.put("fondo", image(dir + "fondo.jpg"));
        for (String key : new String[]{"anio", "clasificacion", "duracion", "pais", "director", "reparto"}) {
            o.put(key, m.getString(key));
        }
        o.put("pedir_pin", adult ? 1 : 0);
        o.put("tipoContenido", adult ? 3 : 1);
        o.put("fecha", m.getString("fecha"));
        o.put("categorias", categoryNames(adult ? "XXX" : "Movies", m.getJSONArray("cats")));
        o.put("sinopsis", m.getString("sinopsis"));
        return o;
    }

    private JSONObject movieDetail(JSONObject m) throws Exception {
        long cve = m.getLong("cve");
        JSONObject video = new JSONObject().put("cve", cve).put("url", video("pelicula_" + cve)).put("formatoVideo", format());
        return new JSONObject().put("video", video).put("subtitulos", "");
    }

    /** The keys Serie.loadSerie reads. */
    private JSONObject serieJson(JSONObject s) throws Exception {
        long cve = s.getLong("cve");
        JSONObject seasons = s.getJSONObject("temporadas");
        int episodes = 0;
        for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
            episodes += seasons.getJSONArray(it.next()).length();
        }
        return new JSONObject()
                .put("cve", cve)
                .put("titulo", s.getString("titulo"))
                .put("titulo_latino", s.getString("titulo_latino"))
                .put("clasificacion", s.getString("clasificacion"))
                .put("categorias", categoryNames("Series", s.getJSONArray("cats")))
                .put("poster", image("series/" + cve + "/poster.jpg"))
                .put("fondo", image("series/" + cve + "/fondo.jpg"))
                .put("anio", s.getString("anio"))
                .put("sinopsis", s.getString("sinopsis"))
                .put("temporadas", String.valueOf(seasons.length()))
                .put("numCapitulos", String.valueOf(episodes));
    }

    private JSONArray seasons(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        for (Iterator<String> it = s.getJSONObject("temporadas").keys(); it.hasNext(); ) {
            out.put(it.next());
        }
        return out;
    }

    /** The keys Capitulo.setupCapitulos reads; episode ids are serie*100 + season*10 + number. */
    private JSONArray episodes(JSONObject s, String season) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray titles = s.getJSONObject("temporadas").optJSONArray(season);
        if (titles == null) {
            return out;
        }
        long serie = s.getLong("cve");
        int seasonNumber = Integer.parseInt(season);
        for (int i = 0; i < titles.length(); i++) {
            long cve = serie * 100 + seasonNumber * 10L + i + 1;
            out.put(new JSONObject()
                    .put("cve", cve)
                    .put("titulo", "Capítulo " + (i + 1) + ": " + titles.getString(i))
                    .put("descripcion", s.getString("titulo") + ", temporada " + season + ", capítulo " + (i + 1) + ".")
                    .put("videoUrl", video("capitulo_" + cve))
                    .put("poster", image("series/" + serie + "/capitulos/" + cve + ".jpg"))
                    .put("formatoVideo", format()));
        }
        return out;
    }

    /**
     * Movies and series (not adult content) whose title contains the text, ignoring case and
     * accents; the app sends '_' for ' '.
     */
    private JSONArray search(String query) throws Exception {
        String text = plain(query.replace('_', ' ').trim());
        JSONArray out = new JSONArray();
        if (text.isEmpty()) {
            return out;
        }
        for (String type : new String[]{"Movies", "Series"}) {
            for (JSONObject item : list(itemsOf(type))) {
                String titles = plain(item.getString("titulo") + "\n" + item.getString("titulo_latino"));
                if (titles.contains(text)) {
                    JSONObject full = type.equals("Movies") ? movieJson(item) : serieJson(item);
                    out.put(new JSONObject()
                            .put("cve", full.getLong("cve"))
                            .put("tipo", type.equals("Movies") ? 1 : 2)
                            .put("titulo", full.getString("titulo"))
                            .put("poster", full.getString("poster"))
                            .put("fondo", full.getString("fondo")));
                }
            }
        }
        return out;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private String categoryNames(String type, JSONArray ids) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject category = findOrNull(categoriesOf(type), "cve", ids.getLong(i));
            if (category != null) {
                names.add(category.getString("categoria"));
            }
        }
        return String.join(",", names);
    }

    private JSONObject format() throws JSONException {
        return new JSONObject().put("cve", 1).put("formato_video", "HLS");
    }

    // ---------------------------------------------------------------- live TV

    private JSONArray channels() throws JSONException {
        return data.getJSONObject("live").getJSONArray("canales");
    }

    private JSONArray channelsOfCategory(long category) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject channel : list(channels())) {
            if (channel.getLong("cat") == category) {
                out.put(channelJson(channel));
            }
        }
        return out;
    }

    private JSONArray favouriteChannels(long userId) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject user = user(userId);
        if (user != null) {
            JSONArray ids = favourites(user, LIVE_TV_TYPE);
            for (int i = 0; i < ids.length(); i++) {
                JSONObject channel = findOrNull(channels(), "cve", ids.getLong(i));
                if (channel != null) {
                    out.put(channelJson(channel));
                }
            }
        }
        return out;
    }

    /**
     * The keys EpgFragment.requestingProgramGuideFor reads, with hourly programmes from six hours
     * before now to eighteen after, so one always covers the current time; none for a channel
     * without programmes.
     */
    private JSONObject channelJson(JSONObject c) throws Exception {
        long cve = c.getLong("cve");
        String name = c.getString("nombre");
        JSONArray titles = c.getJSONArray("programas");
        JSONArray programs = new JSONArray();
        LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (int i = -6; i < 18 && titles.length() > 0; i++) {
            LocalDateTime start = hour.plusHours(i);
            String title = titles.getString(start.getHour() % titles.length());
            programs.put(new JSONObject()
                    .put("id", cve * 100 + i + 6)
                    .put("title", title)
                    .put("description", title + " por " + name + ".")
                    .put("start", TIME.format(start))
                    .put("stop", TIME.format(start.plusHours(1)))
                    .put("src", image("canales/" + cve + "/programa_" + start.getHour() + ".jpg")));
        }
        return new JSONObject()
                .put("cve", String.valueOf(cve))
                .put("nombre", name)
                .put("icon", image("canales/" + cve + "/icono.png"))
                .put("poster", image("canales/" + cve + "/poster.jpg"))
                .put("is247", c.getBoolean("is247"))
                .put("channelEpg", new JSONObject().put("program", programs))
                .put("url_video", video("canal_" + cve));
    }

    /** A channel's or event's stream: {url, id}. */
    private JSONObject stream(String prefix, JSONObject item) throws JSONException {
        long id = item.has("cve") ? item.getLong("cve") : item.getLong("id");
        return new JSONObject().put("url", video(prefix + id)).put("id", id);
    }

    // ---------------------------------------------------------------- sports

    private JSONObject sports() throws JSONException {
        return data.getJSONObject("sports");
    }

    private JSONArray sportsCategories() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject category : list(sports().getJSONArray("categorias"))) {
            out.put(sportsCategory(category));
        }
        return out;
    }

    private JSONObject sportsCategory(JSONObject category) throws JSONException {
        long cve = category.getLong("cve");
        return new JSONObject().put("cve", cve).put("categoria", category.getString("categoria"))
                .put("icono", image("deportes/" + cve + "/icono.png"))
                .put("poster", image("deportes/" + cve + "/poster.jpg"));
    }

    /** The keys CanalList.setupChannels reads; no "url", so the app asks sports/evento or livetv/canal. */
    private JSONArray events(Long category) throws Exception {
        JSONArray out = new JSONArray();
        LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (JSONObject event : list(sports().getJSONArray("eventos"))) {
            long cat = event.getLong("cat");
            if (category != null && category != cat) {
                continue;
            }
            long id = event.getLong("id");
            JSONObject o = new JSONObject()
                    .put("id", id)
                    .put("descripcion", event.getString("descripcion"))
                    .put("poster", image("eventos/" + id + "/poster.jpg"))
                    .put("ahora", TIME.format(hour.plusHours(event.getLong("horas"))))
                    .put("liga", event.getString("liga"))
                    .put("categoria", sportsCategory(find(sports().getJSONArray("categorias"), "cve", cat, "categoría")));
            if (event.has("idCanal")) {
                o.put("idCanal", event.getLong("idCanal"));
            }
            out.put(o);
        }
        return out;
    }

    /** The keys CanalList.setupFijos reads; the ids are live channels, streamed by livetv/canal. */
    private JSONArray fixedChannels() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = sports().getJSONArray("canalesFijos");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject channel = find(channels(), "cve", ids.getLong(i), "canal");
            long cve = channel.getLong("cve");
            out.put(new JSONObject().put("id", cve).put("descripcion", channel.getString("nombre"))
                    .put("icono", image("canales/" + cve + "/icono.png")));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private String image(String path) {
        return path.startsWith("http") ? path : "http://" + host + ":" + StubServer.MEDIA_PORT + "/resources/" + path;
    }

    private String video(String name) {
        return "http://" + host + ":" + StubServer.MEDIA_PORT + "/resources/hls/" + name + ".m3u8";
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the objects with only cve and categoria. */
    private static JSONArray withoutKeys(JSONArray categories) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            out.put(new JSONObject().put("cve", c.getLong("cve")).put("categoria", c.getString("categoria")));
        }
        return out;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean contains(JSONArray numbers, long n) throws JSONException {
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.getLong(i) == n) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject findOrNull(JSONArray array, String key, long id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong(key) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String key, long id, String what) throws Exception {
        JSONObject found = findOrNull(array, key, id);
        if (found == null) {
            throw new Refusal(404, what + " no encontrado: " + id);
        }
        return found;
    }

    private static String need(Map<String, String> q, String key) throws Refusal {
        String value = q.get(key);
        if (value == null) {
            throw new Refusal(400, "falta el parámetro " + key);
        }
        return value;
    }

    private static long number(Map<String, String> q, String key) throws Refusal {
        String value = need(q, key);
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "el parámetro " + key + " no es un número: " + value);
        }
    }

    /** Query string or form body, decoded. */
    static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
