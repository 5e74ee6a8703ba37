/*
 * Stand-in del servidor de la tienda (https://pantallas-tv.example) para pruebas y uso local:
 * responde solo lo que la app pide. Las pantallas salen de stubs/pantallas.txt; la APK publicada,
 * la de mayor version (edgtv-N.apk) en la carpeta dada. Escucha HTTPS en 127.0.0.1:443.
 * Solo: mvn -B generate-sources, luego
 * java stubs/ServidorTienda.java [carpeta-apk]   (clave: target/servidor.p12)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorTienda {

    static final String BASE = "https://pantallas-tv.example";
    private static final Pattern VERSION_APK = Pattern.compile("^edgtv-(\\d+)\\.apk$");
    private static HttpsServer servidor;

    private ServidorTienda() {
    }

    public static void main(String[] args) throws Exception {
        iniciar(new File(args.length > 0 ? args[0] : "target/apk"));
        System.out.println("Sirviendo " + BASE + " en 127.0.0.1:443");
    }

    /** Levanta el servidor (una vez por JVM); al volver ya acepta conexiones. */
    public static synchronized void iniciar(File carpetaApk) throws Exception {
        if (servidor != null) {
            return;
        }
        char[] clave = System.getProperty("servidor.clave", "pantallas-tv").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("servidor.claves", "target/servidor.p12"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try {
                atender(ex, carpetaApk);
            } finally {
                ex.close();
            }
        });
        s.start();
        servidor = s;
    }

    public static synchronized void detener() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    private static void atender(HttpExchange ex, File carpetaApk) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        String codigo = parametro(ex.getRequestURI().getRawQuery(), "c");
        String estado = codigo == null ? null : pantallas().get(codigo);
        String nombreApk = ruta.startsWith("/apk/") ? ruta.substring(5) : "";
        if (ruta.equals("/api/tv/pantalla")) {
            if (estado == null) {
                responder(ex, 404, "application/json",
                        "{\"codigo\":\"" + escapar(codigo) + "\",\"error\":\"no existe\"}");
            } else {
                responder(ex, "activa".equals(estado) ? 200 : 402, "application/json",
                        "{\"codigo\":\"" + codigo + "\",\"estado\":\"" + estado + "\"}");
            }
        } else if (ruta.equals("/tv")) {
            if (estado == null) {
                responder(ex, 404, "text/html", "<h1>Pantalla desconocida</h1>");
            } else if (!"activa".equals(estado)) {
                responder(ex, 402, "text/html", "<h1>Servicio vencido</h1>");
            } else {
                responder(ex, 200, "text/html", "<h1>Pantalla " + codigo + "</h1>");
            }
        } else if (ruta.equals("/tv-app.json")) {
            File apk = ultimaApk(carpetaApk);
            if (apk == null) {
                responder(ex, 404, "application/json", "{}");
            } else {
                Matcher m = VERSION_APK.matcher(apk.getName());
                m.matches();
                responder(ex, 200, "application/json", "{\"produccion\":{\"version\":" + m.group(1)
                        + ",\"url\":\"" + BASE + "/apk/" + apk.getName() + "\"}}");
            }
        } else if (VERSION_APK.matcher(nombreApk).matches()
                && new File(carpetaApk, nombreApk).isFile()) {
            enviar(ex, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(carpetaApk, nombreApk).toPath()));
        } else {
            responder(ex, 404, "text/plain", "No encontrado");
        }
    }

    /** codigo → estado, leido de nuevo en cada pedido. */
    private static Map<String, String> pantallas() throws IOException {
        Map<String, String> mapa = new HashMap<>();
        for (String linea : Files.readAllLines(Paths.get("stubs", "pantallas.txt"))) {
            String[] partes = linea.trim().split("\\s+");
            if (partes.length == 2 && !partes[0].startsWith("#")) {
                mapa.put(partes[0], partes[1]);
            }
        }
        return mapa;
    }

    private static File ultimaApk(File carpeta) {
        File mejor = null;
        long mayor = -1;
        File[] archivos = carpeta.listFiles();
        for (File f : archivos == null ? new File[0] : archivos) {
            Matcher m = VERSION_APK.matcher(f.getName());
            if (m.matches() && Long.parseLong(m.group(1)) > mayor) {
                mayor = Long.parseLong(m.group(1));
                mejor = f;
            }
        }
        return mejor;
    }

    private static String parametro(String query, String nombre) {
        if (query == null) {
            return null;
        }
        for (String par : query.split("&")) {
            if (par.startsWith(nombre + "=")) {
                return URLDecoder.decode(par.substring(nombre.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String escapar(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void responder(HttpExchange ex, int estado, String tipo, String cuerpo)
            throws IOException {
        enviar(ex, estado, tipo + "; charset=utf-8", cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, byte[] datos)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }
}
