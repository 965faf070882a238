package app.core;

/**
 * Addresses of the app's server. SERVER_HOST ("host:port/") comes from the system property
 * server.host, so that runs and tests point the app at a server on this machine.
 */
public class AppConfig {
    public static final String SERVER_HOST = System.getProperty("server.host", "localhost:8080/");

    public static final String BLOCK_OFF_REQUEST_URL = "https://" + SERVER_HOST + "blockoff/request.php";
    public static final String BLOCK_OFF_REQUEST_URL_ALT = "https://" + SERVER_HOST + "blockoff/request_alt.php";
    public static final String ADMIN_PAGE_URL = "https://" + SERVER_HOST + "admin/";
    public static final String ADMIN_PAGE_URL_ALT = "https://" + SERVER_HOST + "admin_alt/";
}
