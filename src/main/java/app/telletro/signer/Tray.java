/*
 * Shows a running indicator with the given text and a quit action. It uses a system tray icon with
 * a popup menu, or a small window when the tray is unsupported or adding the icon fails. install
 * runs all setup on the Swing event thread, and quitting only calls the supplied Runnable.
 */
package app.telletro.signer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Sistem tepsisi simgesi. Tepsi desteklenmezse ya da simge eklenemezse
 * küçük bir pencere açılır.
 */
final class Tray {
    private Tray() {}

    static void install(String text, Runnable onQuit) {
        // Components are built inside invokeLater so that AWT and Swing objects are created on the
        // event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            if (SystemTray.isSupported()) {
                installTray(text, onQuit);
            } else {
                installWindow(text, onQuit);
            }
        });
    }

    private static void installTray(String text, Runnable onQuit) {
        PopupMenu menu = new PopupMenu();
        MenuItem info = new MenuItem(text);
        info.setEnabled(false);
        menu.add(info);
        MenuItem logs = new MenuItem("Günlük klasörünü aç");
        logs.addActionListener(e -> openFolder());
        menu.add(logs);
        menu.addSeparator();
        MenuItem quit = new MenuItem("Çıkış");
        quit.addActionListener(e -> onQuit.run());
        menu.add(quit);
        TrayIcon icon = new TrayIcon(
            icon(SystemTray.getSystemTray().getTrayIconSize().width),
            text, menu);
        icon.setImageAutoSize(true);
        icon.addActionListener(e -> JOptionPane.showMessageDialog(null,
            text,
            "TelleTro İmza Köprüsü", JOptionPane.INFORMATION_MESSAGE));
        try {
            // If add throws, the window fallback still gives the user a way to quit.
            SystemTray.getSystemTray().add(icon);
        } catch (Exception e) {
            Log.warn("Sistem tepsisi simgesi eklenemedi: " + e);
            installWindow(text, onQuit);
        }
    }

    private static void installWindow(String text, Runnable onQuit) {
        JFrame frame = new JFrame("TelleTro İmza Köprüsü");
        // Closing the window only iconifies it, so the application keeps running; in this window
        // the quit button is the only exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Kapatmak yerine simge durumuna küçült.
                frame.setState(JFrame.ICONIFIED);
            }
        });
        JPanel panel = new JPanel();
        panel.add(new JLabel(text));
        JButton quit = new JButton("Çıkış");
        quit.addActionListener(e -> onQuit.run());
        panel.add(quit);
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

    private static void openFolder() {
        // Opens the configuration directory; failures, including a platform without Desktop
        // support, are only logged.
        try { Desktop.getDesktop().open(Config.DIR.toFile()); }
        catch (IOException | RuntimeException e) {
            Log.warn("Klasör açılamadı: " + e);
        }
    }

    /** Harici dosya bağımlılığı olmadan çizilen temel simge. */
    private static BufferedImage icon(int size) {
        // Sizes below 16 are raised to 16. For s = 16, the corner arc is 5 and the stroke width is
        // max(1.5, 1.78) = 1.78; the lines run from (4,12) to (12,4) and from (4,12) to (6,12).
        int s = Math.max(16, size);
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(31, 58, 95));
        g.fillRoundRect(0, 0, s, s, s / 3, s / 3);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1.5f, s / 9f),
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(s / 4, s * 3 / 4, s * 3 / 4, s / 4);
        g.drawLine(s / 4, s * 3 / 4, s / 4 + s / 6, s * 3 / 4);
        g.dispose();
        return img;
    }
}
