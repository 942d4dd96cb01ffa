/*
 * Shows a modal prompt announcing a new release and records whether the user chose to download it.
 * The constructor builds the whole layout from the update info: a header with the version,
 * optional release notes, the platform description and an optional file size. Each of the two
 * buttons sets downloadAccepted and disposes the dialog. Because the dialog is application-modal,
 * a caller's setVisible(true) returns only after that dispose, and the caller can then read
 * isDownloadAccepted.
 */
package com.pelrafen.imza.update;

import com.pelrafen.imza.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog shown when a new binary update is available
 * Displays version info, release notes, and platform info
 */
public class BinaryUpdateDialog extends JDialog {

    /**
     * Starts false, so the result stays "declined" unless the download button is pressed.
     */
    private boolean downloadAccepted = false;

    private final JButton downloadButton;
    private final JButton cancelButton;

    public BinaryUpdateDialog(Window owner, BinaryUpdateInfo updateInfo) {
        // APPLICATION_MODAL blocks input to every other window of the application until this
        // dialog is disposed.
        super(owner, "Yeni Versiyon Mevcut", ModalityType.APPLICATION_MODAL);
        // The window's close control does nothing, so the dialog can only be left through the two
        // buttons, which are the only places the flag is set.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        JPanel mainPanel = new JPanel(new BorderLayout(15, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Header panel with icon and title
        JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
        JLabel iconLabel = new JLabel("🔔"); // Bell icon (text icon)
        iconLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 32));
        headerPanel.add(iconLabel, BorderLayout.WEST);

        JLabel titleLabel = new JLabel("<html><b>BulutImza " + updateInfo.getVersion() + " yayınlandı!</b></html>");
        titleLabel.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        headerPanel.add(titleLabel, BorderLayout.CENTER);

        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // Content panel with release notes and platform info
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        // Message
        JLabel messageLabel = new JLabel("<html>Güncel versiyonu kullanmak için lütfen yeni sürümü indirin ve kurun.<br/><br/></html>");
        messageLabel.setAlignmentX(LEFT_ALIGNMENT);
        contentPanel.add(messageLabel);

        // Release notes
        if (updateInfo.getReleaseNotes() != null && !updateInfo.getReleaseNotes().trim().isEmpty()) {
            JLabel notesHeaderLabel = new JLabel("<html><b>Yayın Notları:</b></html>");
            notesHeaderLabel.setAlignmentX(LEFT_ALIGNMENT);
            contentPanel.add(notesHeaderLabel);

            JTextArea notesArea = new JTextArea(updateInfo.getReleaseNotes());
            notesArea.setEditable(false);
            notesArea.setRows(5);
            notesArea.setLineWrap(true);
            notesArea.setWrapStyleWord(true);
            notesArea.setBackground(new Color(245, 245, 245));
            notesArea.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.GRAY, 1),
                    BorderFactory.createEmptyBorder(8, 8, 8, 8)
            ));

            JScrollPane notesScroll = new JScrollPane(notesArea);
            notesScroll.setAlignmentX(LEFT_ALIGNMENT);
            // Fixes the notes viewport at 450x100 pixels; longer notes wrap by word and scroll
            // vertically instead of growing the dialog.
            notesScroll.setPreferredSize(new Dimension(450, 100));
            contentPanel.add(notesScroll);
            contentPanel.add(Box.createVerticalStrut(10));
        }

        // Platform info
        JLabel platformLabel = new JLabel("<html><b>Platform:</b> " + PlatformUtil.getPlatformDescription() + "</html>");
        platformLabel.setAlignmentX(LEFT_ALIGNMENT);
        contentPanel.add(platformLabel);

        // File size
        if (updateInfo.getFileSize() > 0) {
            String sizeStr = formatFileSize(updateInfo.getFileSize());
            JLabel sizeLabel = new JLabel("<html><b>Dosya Boyutu:</b> " + sizeStr + "</html>");
            sizeLabel.setAlignmentX(LEFT_ALIGNMENT);
            contentPanel.add(sizeLabel);
        }

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));

        cancelButton = new JButton("İptal");
        // Sets the flag to false explicitly even though it already starts false.
        cancelButton.addActionListener(e -> {
            downloadAccepted = false;
            dispose();
        });

        downloadButton = new JButton("İndir ve Güncelle");
        downloadButton.setBackground(new Color(0, 120, 212));
        downloadButton.setForeground(Color.WHITE);
        downloadButton.setFocusPainted(false);
        // Sets the flag before dispose so it is already true when the modal wait ends.
        downloadButton.addActionListener(e -> {
            downloadAccepted = true;
            dispose();
        });

        buttonPanel.add(cancelButton);
        buttonPanel.add(downloadButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel);

        pack();
        // pack computes the preferred size first; the width is then raised to at least 500 pixels
        // while the packed height is kept.
        setSize(Math.max(500, getWidth()), getHeight());
        setLocationRelativeTo(owner);
    }

    /**
     * Uses binary units with thresholds at 1024, 1024² and 1024³, and "#.##" keeps at most two
     * decimals and drops trailing zeros. For example, 500 gives "500 B", 1536 gives "1.5 KB" and
     * 1048576 gives "1 MB". The decimal separator comes from the default locale.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        DecimalFormat df = new DecimalFormat("#.##");
        if (bytes < 1024 * 1024) return df.format(bytes / 1024.0) + " KB";
        if (bytes < 1024 * 1024 * 1024) return df.format(bytes / (1024.0 * 1024)) + " MB";
        return df.format(bytes / (1024.0 * 1024 * 1024)) + " GB";
    }

    /**
     * True when user accepted the download call.
     */
    public boolean isDownloadAccepted() {
        // Meaningful only after the dialog has closed; before either button is pressed it reports
        // false.
        return downloadAccepted;
    }
}
