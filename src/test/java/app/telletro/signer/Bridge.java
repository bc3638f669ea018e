/*
 * Test helper that starts Main on a free port with the caller's arguments and sends it HTTP
 * requests with an Origin header. call checks the status and parses the JSON answer, error pulls
 * out the error code, and verify checks a returned signature against a listed certificate.
 * makeCard prepares a SoftHSM2 token and a Config file naming that module; it runs before a Bridge
 * is started against the card.
 */
package app.telletro.signer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Test helper: starts Main in this JVM on a free port and talks HTTP to it. */
final class Bridge {
    /**
     * call sends this origin on every request.
     */
    static final String ORIGIN = "http://localhost:3000";
    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * Serves as the token's user PIN and as the keytool store password.
     */
    static final String PIN = "1234";

    private final HttpClient client = HttpClient.newHttpClient();
    private final int port;

    Bridge(String... args) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so Main can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // "--port N" is appended after the caller's arguments.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "--port";
        all[args.length + 1] = String.valueOf(port);
        // The tests send requests right after this, to the port chosen above.
        Main.main(all);
    }

    HttpResponse<String> send(String origin, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Origin", origin)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Sends with the allowed origin, checks the status and gives the JSON answer. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> response = send(ORIGIN, method, path, body);
        // The response body is the failure message, so a failed assertion shows the error JSON.
        assertEquals(status, response.statusCode(), response.body());
        return (Map<String, Object>) Json.parse(response.body());
    }

    static String error(Map<String, Object> json) {
        // Expects an answer shaped like {"error": {"code": ...}}.
        return (String) ((Map<?, ?>) json.get("error")).get("code");
    }

    static void verify(Map<?, ?> cert, String algorithm, byte[] data, Map<?, ?> answer) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        // The certificate is rebuilt from the Base64 DER that /certificates returned, and its
        // public key checks the signature over the data.
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) cert.get("certificate")))));
        signature.update(data);
        assertTrue(signature.verify(Base64.getDecoder().decode((String) answer.get("signature"))));
    }

    /**
     * Makes the SoftHSM2 card in target/ (SOFTHSM2_CONF is set by the build): one token holding an
     * RSA and an EC key with their certificates, and a config whose modules name SoftHSM2.
     */
    static void makeCard() throws Exception {
        // Skips the test instead of failing it when SoftHSM2 is not installed.
        assumeTrue(Files.exists(Paths.get(LIBRARY)), "softhsm2 kurulu değil");
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path tokens = conf.resolveSibling("softhsm-tokens");
        if (Files.exists(tokens)) {
            try (var files = Files.walk(tokens)) {
                // Reverse order deletes files before their directories, so each call starts with
                // an empty token directory.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        // --free puts the token in the first free slot.
        run("softhsm2-util", "--init-token", "--free", "--label", "kart", "--pin", PIN, "--so-pin", "5678");
        Path p11 = conf.resolveSibling("softhsm-java.cfg");
        // slotListIndex 0 picks the first slot in the list, where the new token sits.
        Files.writeString(p11, "name = SoftHSM\nlibrary = " + LIBRARY + "\nslotListIndex = 0\n");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // Two key pairs, with aliases "rsa" and "ec", each with its own certificate.
        for (String[] key : new String[][]{{"rsa", "RSA", "-keysize", "2048"}, {"ec", "EC", "-groupname", "secp256r1"}}) {
            run(keytool, "-genkeypair", "-keystore", "NONE", "-storetype", "PKCS11",
                    "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", p11.toString(),
                    "-storepass", PIN, "-alias", key[0], "-keyalg", key[1], key[2], key[3],
                    "-dname", "CN=TEST " + key[1] + ", SERIALNUMBER=11111111110, C=TR");
        }
        // Saved to Config.FILE under user.home, where Main can load it.
        Config config = new Config();
        config.modules.add(new Pkcs11Module("SoftHSM", LIBRARY));
        config.save();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe cannot stall the process; stderr is merged
        // into it.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
