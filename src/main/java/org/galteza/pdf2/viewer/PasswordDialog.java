package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PasswordException;

/**
 * A modal dialog that asks for the password of an encrypted PDF file and
 * opens the file with it. The dialog is shown from the constructor and
 * stays up until the file opens or the user cancels; the result is then
 * read with {@link #isValidPswd} and {@link #getReader}.
 */
class PasswordDialog extends JDialog {

    private final File file;
    private final JPasswordField passwordField;
    private final JLabel statusLabel;
    private PDFReader reader;
    private Exception failure;     // what stopped the file opening, other than the password

    /**
     * Ask for the password of <code>file</code> until it opens or the
     * user cancels.
     *
     * @param owner the frame the dialog belongs to
     * @param file the encrypted PDF file
     * @throws IOException if the file cannot be read for a reason other than the password
     * (a RuntimeException the reader throws is passed on as well)
     */
    PasswordDialog(JFrame owner, File file) throws IOException {
        super(owner, "Password", true);
        this.file = file;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        passwordField = new JPasswordField(20);
        statusLabel = new JLabel(" ");
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        JPanel fields = new JPanel(new GridLayout(3, 1, 0, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        fields.add(new JLabel("\"" + file.getName() + "\" is protected. Enter its password:"));
        fields.add(passwordField);
        fields.add(statusLabel);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        ActionListener tryPassword = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tryPassword();
            }
        };
        okButton.addActionListener(tryPassword);
        passwordField.addActionListener(tryPassword);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        pack();
        setLocationRelativeTo(owner);
        setVisible(true);       // blocks until the dialog is disposed

        if (failure instanceof IOException) {
            throw (IOException)failure;
        } else if (failure != null) {
            throw (RuntimeException)failure;
        }
    }

    private void tryPassword() {
        char[] password = passwordField.getPassword();
        try {
            reader = new PDFReader(file, new String(password));
            dispose();
        } catch (PasswordException e) {
            statusLabel.setText("Wrong password, try again.");
            passwordField.setText("");
            passwordField.requestFocusInWindow();
        } catch (IOException e) {
            failure = e;
            dispose();
        } catch (RuntimeException e) {
            failure = e;
            dispose();
        } finally {
            Arrays.fill(password, ' ');
        }
    }

    /**
     * Return true if the file was opened with the password given.
     */
    boolean isValidPswd() {
        return reader != null;
    }

    /**
     * Return the reader for the opened file, or null if the user cancelled.
     */
    PDFReader getReader() {
        return reader;
    }
}
