/*
 * Writes log entries, each built in full first and then printed to System.err and appended to the
 * file opened by init. One class lock covers init and write, so entries from several threads never
 * interleave. Before init, or after init failed, entries go only to System.err.
 */
package app.telletro.signer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Günlük: her kayıt zaman ve düzeyle bir satır, hem dosyaya hem System.err'e. */
final class Log {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Null until init succeeds.
     */
    private static Writer file;

    private Log() {}

    static synchronized void init(Path path) {
        try {
            Files.createDirectories(path.getParent());
            // APPEND keeps entries from earlier runs.
            file = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Günlük dosyası açılamadı (" + path + "): " + e);
        }
    }

    static void info(String message) {
        write("INFO", message, null);
    }

    static void warn(String message) {
        write("WARN", message, null);
    }

    static void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    /**
     * Info and warn pass a null error, so no stack trace follows their line.
     */
    private static synchronized void write(String level, String message, Throwable error) {
        StringWriter entry = new StringWriter();
        entry.append(LocalDateTime.now().format(TIME)).append(' ').append(level).append(' ')
                .append(message).append(System.lineSeparator());
        // The stack trace goes after the message line, in the same entry.
        if (error != null) error.printStackTrace(new PrintWriter(entry, true));
        System.err.print(entry);
        if (file == null) return;
        try {
            file.write(entry.toString());
            // Flushed after each entry, so the file is current even if the process ends abruptly.
            file.flush();
        } catch (IOException ignored) {
            // System.err already has the entry.
        }
    }
}
