/*
 * Builds every server endpoint as a string from one base address. Most constants end in "=" and
 * are used by appending a value, for example URL_DETALLE_MOVIES + 42 gives the base +
 * "movies/detalle?cve=42". Nothing here URL-encodes what is appended, so a caller passing free
 * text, such as a search query, must encode it first.
 */
package com.garledex.lam_dew.source.Utils;

public class Constantes {
    // The server's host; the system property "lam_dew.server" points the app at another machine.
    public static final String SERVER = System.getProperty("lam_dew.server", "203.0.113.10");

    /**
     * The base for every path below, including the fixed port and the leading https, so all calls
     * go to this one host and port.
     */
    public static final String GARLEDEX_API_DEV = "https://" + SERVER + ":8080/API_V2.31/";
    /**
     * Unlike most constants below, this one ends in a plain path and takes no appended value.
     */
    public static final String GARLEDEX_API_AUTH = GARLEDEX_API_DEV + "oauth/token";

    public static final String URL_USUARIO_LOGIN = GARLEDEX_API_DEV + "usuario/login?usuario=";
    public static final String URL_USUARIO_IDU_DISPOSITIVO = GARLEDEX_API_DEV + "usuario/dispositivo?idDevice=";
    public static final String URL_USUARIO_CLOSE_SESSION = GARLEDEX_API_DEV + "usuario/cerrarSesion?idDevice=";
    public static final String URL_USUARIO_PIN = GARLEDEX_API_DEV + "usuario/pin?usuario=";
    public static final String URL_ACTIVE_ADULTS = GARLEDEX_API_DEV + "usuario/adultos?cveUsuario=";

    public static final String URL_MENU_ITEMS = GARLEDEX_API_DEV + "menu/items";
    public static final String URL_DETALLE_MOVIES = GARLEDEX_API_DEV + "movies/detalle?cve=";
    public static final String URL_MOVIES_CARGAR_POR_ID = GARLEDEX_API_DEV + "movies/porId?cve=";
    public static final String URL_TEMP_SERIES = GARLEDEX_API_DEV + "series/temporadas?cveSerie=";
    public static final String URL_CAP_SERIES = GARLEDEX_API_DEV + "series/capitulos?cveSerie=";
    public static final String URL_SEARCH = GARLEDEX_API_DEV + "search?query=";
    public static final String URL_INSERT_FAVORITOS = GARLEDEX_API_DEV + "favoritos/insertar?cveContenido=";

    public static final String URL_LIVE_TV_EPG_CATS = GARLEDEX_API_DEV + "livetv/categorias?tipoContenido=";
    public static final String URL_LIVE_TV_EPG = GARLEDEX_API_DEV + "livetv/epg?categoria=";
    public static final String URL_FAVORITOS_LIVETV_EPG = GARLEDEX_API_DEV + "livetv/epgFavoritos?cveUsuario=";
    public static final String URL_CANAL = GARLEDEX_API_DEV + "livetv/canal?cve=";

    public static final String URL_SPORTS_CAT = GARLEDEX_API_DEV + "sports/categorias?tipoContenido=";
    /**
     * This one takes a category appended after "=". URL_EVENTOS_ESPECIALES_TODOS, just below, is
     * the same path with no query.
     */
    public static final String URL_EVENTOS_ESPECIALES = GARLEDEX_API_DEV + "sports/eventos?categoria=";
    public static final String URL_EVENTOS_ESPECIALES_TODOS = GARLEDEX_API_DEV + "sports/eventos";
    public static final String URL_CANALES_FIJOS = GARLEDEX_API_DEV + "sports/canalesFijos";
    public static final String URL_EVENTO = GARLEDEX_API_DEV + "sports/evento?cve=";
}
