package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.galteza.pdf2.PDF;

/**
 * A dialog that shows the document information of the PDF displayed in a
 * {@link PDFViewport}: the entries of its Info dictionary, the number of
 * pages, the PDF version and whether it is encrypted. The dialog is shown
 * from the constructor.
 */
class DocumentInfoDialog extends JDialog {

    /**
     * Show the information of the document in <code>viewport</code>.
     *
     * @param owner the frame the dialog belongs to
     * @param viewport the viewport whose document is described
     * @param modal whether the dialog blocks its owner
     */
    DocumentInfoDialog(JFrame owner, PDFViewport viewport, boolean modal) {
        super(owner, "Document Information", modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        DefaultTableModel model = new DefaultTableModel(new Object[] { "Property", "Value" }, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        PDF pdf = viewport.getDocument();
        if (pdf != null) {
            Map info = pdf.getInfo();
            List keys = new ArrayList(info.keySet());
            Collections.sort(keys);
            for (Iterator i = keys.iterator(); i.hasNext();) {
                Object key = i.next();
                Object value = info.get(key);
                if (value instanceof Calendar) {
                    value = ((Calendar)value).getTime();
                }
                model.addRow(new Object[] { key, value });
            }
            model.addRow(new Object[] { "Pages", Integer.toString(pdf.getNumberOfPages()) });
            model.addRow(new Object[] { "PDF version", "1." + pdf.getPDFVersion() });
            model.addRow(new Object[] { "Encrypted", pdf.getEncryptionHandler() != null ? "Yes" : "No" });
        }

        JTable table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(420, 220));
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(closeButton);

        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
