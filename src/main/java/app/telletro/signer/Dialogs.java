package app.telletro.signer;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Origin onayı, PIN ve imza onayı pencereleri; Swing olay iş parçacığında, önde, birer birer. */
final class Dialogs {
    private Dialogs() {}

    /** Origins.Prompter: evet, origin'i izin listesine aldırır. */
    static boolean allowOrigin(String origin) {
        // False also when the window is closed, the wait is interrupted or the window fails to
        // open.
        return ask(new Object[]{"Bu site imza köprüsünü kullanmak istiyor:", origin, "İzin verilsin mi?"},
                "İzin ver", "Reddet");
    }

    static char[] pin() throws SignerException {
        JPasswordField field = new JPasswordField(12);
        if (!ask(new Object[]{"Kart PIN'i:", field}, "Tamam", "İptal")) throw cancelled();
        // The caller receives the typed characters as a char array.
        return field.getPassword();
    }

    /** İmzala ile istekte PIN yoksa girilen PIN'i, varsa null döndürür; İptal CANCELLED'dır. */
    static char[] approve(String origin, String subject, boolean askPin) throws SignerException {
        JPasswordField field = new JPasswordField(12);
        Object[] message = askPin
                ? new Object[]{"İmza isteyen site: " + origin, "Sertifika: " + subject, "Kart PIN'i:", field}
                : new Object[]{"İmza isteyen site: " + origin, "Sertifika: " + subject};
        if (!ask(message, "İmzala", "İptal")) throw cancelled();
        // Without askPin no field is shown, so null tells the caller to keep the request's PIN.
        return askPin ? field.getPassword() : null;
    }

    private static SignerException cancelled() {
        return new SignerException("CANCELLED", "Kullanıcı işlemi iptal etti.");
    }

    /** One window at a time, so the class lock is held until it closes. */
    private static synchronized boolean ask(Object message, String yes, String no) {
        // An array so the lambda on the event thread can hand back its answer.
        boolean[] chosen = {false};
        try {
            SwingUtilities.invokeAndWait(() -> {
                JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_OPTION, null, new Object[]{yes, no}, yes);
                JDialog dialog = pane.createDialog("TelleTro İmza Köprüsü");
                dialog.setAlwaysOnTop(true);
                // The dialog is modal: this returns once a button is pressed or the window closed.
                dialog.setVisible(true);
                dialog.dispose();
                // Only the exact yes label counts; a closed window leaves another value and reads
                // as no.
                chosen[0] = yes.equals(pane.getValue());
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the answer stays false, which callers treat as cancel.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // A window that cannot be shown is logged and counts as a refusal.
            Log.error("Pencere açılamadı", e.getCause());
        }
        return chosen[0];
    }
}
