package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a modal message for an exception raised while the viewer loads,
 * renders or writes a document. It may be called from any thread: the
 * dialog itself is always shown on the event thread.
 */
class ErrorDisplay {

    private ErrorDisplay() {
    }

    /**
     * Show a modal error dialog with the given message and the details of
     * the exception (its description and stack trace).
     *
     * @param t the exception to report
     * @param message the message shown above the details, may be empty
     * @param parent the component the dialog is centred on, may be null
     */
    static void displayThrowable(final Throwable t, final String message, final Component parent) {
        if (SwingUtilities.isEventDispatchThread()) {
            show(t, message, parent);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    show(t, message, parent);
                }
            });
        }
    }

    private static void show(Throwable t, String message, Component parent) {
        StringWriter trace = new StringWriter();
        PrintWriter pw = new PrintWriter(trace);
        t.printStackTrace(pw);
        pw.flush();

        JTextArea details = new JTextArea(trace.toString());
        details.setEditable(false);
        details.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(details);
        scroll.setPreferredSize(new Dimension(480, 160));

        JPanel panel = new JPanel(new BorderLayout(0, 6));
        String text = t.toString();
        if (message != null && message.length() > 0) {
            text = message + ": " + text;
        }
        panel.add(new JLabel(text), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        JOptionPane.showMessageDialog(parent, panel, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
