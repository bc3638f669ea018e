/*
 * Starts the local signing bridge. It reads the command-line options, opens the log, and loads the
 * configuration, writing the file only if it is absent. It then picks the in-memory store or the
 * card store and wraps it in the HttpApi handler. That handler is served on the loopback address
 * from the first port that binds. When a display is usable, a tray icon is added whose action
 * stops the server and exits.
 */
package app.telletro.signer;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Komut satırı giriş noktası: seçenekler, günlük, yapılandırma, yerel sunucu, sistem tepsisi.
 */
public final class Main {

    /**
     * Fallback ports, tried in this order after any configured port; the usage text repeats these
     * numbers, so change both together.
     */
    private static final int[] DEFAULT_PORTS = {34791, 34792, 34793};

    private Main() {}

    /**
     * Options are read left to right: an unknown option exits with status 2, and help returns
     * before the log or configuration is touched.
     */
    public static void main(String[] args) throws Exception {
        boolean mock = false;
        boolean headless = false;
        int portOverride = -1;
        List<String> extraOrigins = new ArrayList<>();

        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mock" -> mock = true;
                case "--headless" -> headless = true;
                // The pre-increment consumes the value so the loop skips it; for "--port 8080" the
                // value is read from the next slot and the loop then moves past it.
                case "--port" -> portOverride = parsePort(next(args, ++i));
                case "--allow-origin" -> extraOrigins.add(next(args, ++i));
                case "-h", "--help" -> {
                    usage();
                    return;
                }
                default -> {
                    System.err.println("Bilinmeyen seçenek: " + args[i]);
                    usage();
                    System.exit(2);
                }
            }
        }

        // Setting the property here, before any AWT call, is what makes the isHeadless check below
        // report headless.
        if (headless) System.setProperty("java.awt.headless", "true");
        System.setProperty("apple.awt.application.name", "TelleTro İmza Köprüsü");

        Log.init(Config.DIR.resolve("signer.log"));
        Log.info("TelleTro İmza Köprüsü 1.0.0"
                + " başlatılıyor (Java " + System.getProperty("java.version")
                + ", " + HttpApi.platform() + (mock ? ", deneme modu" : "") + ")");

        Config config = Config.load();
        // An existing file is never rewritten here, so a first run leaves a file holding the
        // loaded values.
        if (!Files.exists(Config.FILE)) config.save();

        // Windows are allowed only if neither --headless was given nor the JVM itself lacks a
        // display.
        boolean guiAllowed = !headless && !GraphicsEnvironment.isHeadless();
        if (!guiAllowed) {
            Log.info("Görüntü yok: pencereler devre dışı (PIN istekle gönderilmeli)");
        }

        TokenStore store = mock ? new MockStore() : new Pkcs11Store(config);
        HttpApi api = new HttpApi(store, new Origins(config, extraOrigins), guiAllowed, mock);

        // A --port value replaces the whole candidate list, so if that port is busy the process
        // exits instead of falling back to the defaults.
        HttpServer server = bind(portOverride > 0 ? new int[]{portOverride} : candidates(config.port));
        server.createContext("/", api);
        // At most four requests run at once, all sharing the one HttpApi instance and its store.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // The port is read back from the server because bind may have fallen through to a later
        // candidate.
        int port = server.getAddress().getPort();
        Log.info("Dinleniyor: http://127.0.0.1:" + port);

        // The hook also runs on System.exit, so the tray quit path logs the stop too.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> Log.info("Durduruldu")));

        if (guiAllowed) {
            Tray.install("TelleTro İmza Köprüsü — 127.0.0.1:" + port + (mock ? " (deneme modu)" : ""),
                    () -> {
                        // A delay of 0 closes the server without waiting for exchanges still in
                        // progress.
                        server.stop(0);
                        System.exit(0);
                    });
        }
    }

    /**
     * Accepts 1 to 65535 after trimming; "0", "70000" or "abc" print an error and exit 2, and
     * System.exit never returns, so the -1 is never used.
     */
    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            if (port >= 1 && port <= 65535) return port;
        } catch (NumberFormatException ignored) {
        }
        System.err.println("Geçersiz port: " + value);
        System.exit(2);
        return -1;
    }

    /**
     * The LinkedHashSet keeps insertion order and drops duplicates: configured 34792 gives 34792,
     * 34791, 34793, while an out-of-range value such as 0 gives only the three defaults.
     */
    private static int[] candidates(int configured) {
        Set<Integer> ports = new LinkedHashSet<>();
        if (configured >= 1 && configured <= 65535) ports.add(configured);
        for (int port : DEFAULT_PORTS) ports.add(port);
        int[] result = new int[ports.size()];
        int i = 0;
        for (int port : ports) result[i++] = port;
        return result;
    }

    /**
     * Each port is tried on the loopback address with a backlog of 0, meaning the system default.
     * The first success is returned, each failure is logged, and exhausting the list exits with
     * status 1.
     */
    private static HttpServer bind(int[] ports) {
        for (int port : ports) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                Log.warn("Port " + port + " kullanılamıyor: " + e.getMessage());
            }
        }
        Log.error("Hiçbir porta bağlanılamadı; köprü zaten çalışıyor olabilir.", null);
        System.exit(1);
        return null;
    }

    private static String next(String[] args, int i) {
        if (i >= args.length) {
            // Because the caller pre-incremented i, args[i - 1] is the option still waiting for a
            // value; for the single argument "--port", i is 1 and the message names "--port".
            System.err.println("Seçenek için değer eksik: " + args[i - 1]);
            System.exit(2);
        }
        return args[i];
    }

    private static void usage() {
        System.out.println("Kullanım: java -jar telletro-signer.jar [seçenekler]\n" +
                "  --mock              Kart yerine bellekteki deneme anahtarını kullan (onay penceresi açılmaz)\n" +
                "  --headless          Hiç pencere açma (PIN istekle gönderilmeli)\n" +
                "  --port N            Yalnızca bu porta bağlan (varsayılan: 34791, 34792, 34793 sırayla)\n" +
                "  --allow-origin URL  Bu origin'e sormadan izin ver (tekrarlanabilir)\n" +
                "Yapılandırma: " + Config.FILE);
    }
}
