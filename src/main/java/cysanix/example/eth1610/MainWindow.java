/*
 * Builds a Swing window that finds modules on the network through ETHScan, lets the user pick one
 * from a combo box or type an IP, then drives ten relay buttons and shows sixteen analogue input
 * readings, a PSU voltage and a firmware string for the connected Module. Scan results arrive
 * through moduleFound and are kept in a list that runs parallel to the combo entries after two
 * fixed items. Closing the combo's popup calls moduleSelected, which hands a ScanResult to
 * connectToModule. That method replaces the Module and the java.util.Timer, connects, and
 * schedules a 100 ms task whose label updates are posted to the event dispatch thread with
 * SwingUtilities.invokeLater. Relay clicks read the cached output bits and ask the module to flip
 * one, while moduleError tears the connection down and disables the controls.
 */
package cysanix.example.eth1610;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as both the scan delegate, through moduleFound, and the module's error callback, through
 * moduleError. The instance is registered with the scanner when its window opens and with each new
 * Module in connectToModule.
 */
public class MainWindow extends javax.swing.JFrame implements ETHScan.ETHScanDelegate, Module.ErrorCallback
{
    /**
     * Scan results in the order their combo entries were added. moduleFound fills it,
     * startScanning empties it together with the combo, and moduleSelected reads it, so the list
     * and the combo must always be cleared and grown together.
     */
    List<ScanResult> modules = new ArrayList<>();
    /**
     * Created in the constructor; the window becomes its delegate only after the window has
     * opened.
     */
    ETHScan scanner;
    /**
     * Runs the 100 ms polling task for the current connection. windowClosing, moduleError and
     * connectToModule each cancel it.
     */
    Timer timer = new Timer();
    /**
     * Null until the first connectToModule. The polling task, updateUI and toggleOutput read it
     * without a null check, so they depend on a connection having been set up first.
     */
    Module module = null;
    
    /**
     * Creates new form MainWindow
     */
    public MainWindow() 
    {
        // Components must exist before setButtonActions attaches listeners to them and before
        // setLocationRelativeTo(null) centres the packed frame on the screen.
        initComponents();
        setLocationRelativeTo(null);
        setButtonActions();
        scanner = new ETHScan();
        // Scanning is started from windowOpened rather than here, so results are delivered to a
        // frame that is already built and shown.
        this.addWindowListener(new WindowAdapter() 
        {
            @Override
            public void windowClosing(WindowEvent e) 
            {
                // Runs before EXIT_ON_CLOSE ends the process, stopping the polling task and
                // closing any module that was connected.
                timer.cancel();
                if (module != null)
                    module.close();
            }
            
            @Override
            public void windowOpened(WindowEvent e) 
            {
                // Uses an exact class comparison, so a subclass of MainWindow would neither
                // register as delegate nor start a scan.
                if (e.getSource().getClass() == MainWindow.class){
                    // The delegate is added before udpAction starts the scan, so results reported
                    // by that scan reach moduleFound. setUIState(false) then disables the relay
                    // buttons and selects the placeholder entry that clearModuleSelection has just
                    // added.
                    scanner.addDelegate((MainWindow)e.getSource());
                    startScanning();
                    setUIState(false);
                }
            }
        });
    }
    
    /**
     * Enables or disables all ten relay buttons together, and always moves the combo back to index
     * 0, so a later popup close with no new choice does nothing. Index 0 is present because the
     * shown code never leaves the combo empty: removeAllItems is immediately followed by new
     * entries.
     */
    void setUIState(boolean st){
        moduleSelectionComboBox.setSelectedIndex(0);
        relay_1_button.setEnabled(st);
        relay_2_button.setEnabled(st);
        relay_3_button.setEnabled(st);
        relay_4_button.setEnabled(st);
        relay_5_button.setEnabled(st);
        relay_6_button.setEnabled(st);
        relay_7_button.setEnabled(st);
        relay_8_button.setEnabled(st);
        relay_9_button.setEnabled(st);
        relay_10_button.setEnabled(st);
    }
    
    /**
     * Binds each button to its relay number, 1 to 10. toggleOutput maps those numbers onto output
     * bits.
     */
    private void setButtonActions(){
        relay_1_button.addActionListener(e -> {
            toggleOutput(1);
        });
        relay_2_button.addActionListener(e -> {
            toggleOutput(2);
        });
        relay_3_button.addActionListener(e -> {
            toggleOutput(3);
        });
        relay_4_button.addActionListener(e -> {
            toggleOutput(4);
        });
        relay_5_button.addActionListener(e -> {
            toggleOutput(5);
        });
        relay_6_button.addActionListener(e -> {
            toggleOutput(6);
        });
        relay_7_button.addActionListener(e -> {
            toggleOutput(7);
        });
        relay_8_button.addActionListener(e -> {
            toggleOutput(8);
        });
        relay_9_button.addActionListener(e -> {
            toggleOutput(9);
        });
        relay_10_button.addActionListener(e -> {
            toggleOutput(10);
        });
    }
    
    /**
     * Clears the combo and the results list together so their positions stay aligned, then asks
     * the scanner to start a new scan.
     */
    final void startScanning(){
        clearModuleSelection();
        modules.clear();
        scanner.udpAction();
    }
    
    /**
     * Runs a linear search over every item, including the two fixed entries, with exact string
     * comparison. A duplicate text returns without adding anything, and moduleFound detects that
     * through the unchanged item count.
     */
    public void addModuleToSelection(String entry){
        for(int i = 0; i < moduleSelectionComboBox.getItemCount(); ++i){
            if (moduleSelectionComboBox.getItemAt(i).compareTo(entry) == 0)
                return;
        }
        moduleSelectionComboBox.addItem(entry);
    }
    
    /**
     * Index 0 is the placeholder that moduleSelected ignores, and index 1 opens the custom IP
     * dialog. Scanned modules therefore always start at index 2.
     */
    public void clearModuleSelection(){
        moduleSelectionComboBox.removeAllItems();
        moduleSelectionComboBox.addItem("Select module.");
        moduleSelectionComboBox.addItem("Custom IP.");
    }
    
    @Override
    public void moduleFound(ScanResult sr) 
    {
        // A result goes into the list only when its text was new to the combo, so that combo
        // index i+2 keeps matching modules[i].
        int count = moduleSelectionComboBox.getItemCount();
        // The entry text is the host name followed by the IP in parentheses. Two results with the
        // same name and IP produce the same text and are therefore kept only once.
        addModuleToSelection(sr.host_name + " (" + sr.ip + ")");
        if (moduleSelectionComboBox.getItemCount() > count)
            modules.add(sr);
    }
    
    
    @Override
    public void moduleError(String message) 
    {
        // The message dialog is modal, so the module is closed and polling is stopped only after
        // the user dismisses it.
        JOptionPane.showMessageDialog(this, message);
        module.close();
        timer.cancel();
        // a cancelled timer cannot be reused, so a fresh one is needed for the next connection
        timer = new Timer();
        // Disables the relay buttons and resets the combo, so the user can choose a module again.
        setUIState(false);
    }
    
    /**
     * Called from moduleSelected with either a scanned result or one built from a typed IP. Only
     * mod.ip is used here.
     */
    void connectToModule(ScanResult mod){
        scanner.close_action();
        // Port text that is not a number makes parseInt throw NumberFormatException here, before
        // the existing module and timer are changed.
        int port = Integer.parseInt(portNumber.getText());
        String pass = password.getText();
        // A previous connection is closed and its polling stopped before the new one starts.
        if (module != null)
            module.close();
        timer.cancel();
        timer = new Timer();
        // The module is built from the IP, port and password text as they stand at this moment.
        // Later edits to the fields affect only the next connection.
        module = new Module(mod.ip, port, pass);
        // Subscribing this window means that a failure the module reports later lands in
        // moduleError.
        module.subscribeForErrors(this);
        // This call also returns the combo to index 0, so reopening the popup without a new pick
        // does not reconnect.
        setUIState(true);
        try {
            module.connect();
            // FIRMWARE is read straight after connect returns, and this is the only place the
            // firmware label is set.
            firmwareLabel.setText("Firmware: " + module.FIRMWARE);
        } catch (IOException ex) {
            // On IOException the failure is only logged, and the method returns before any polling
            // is scheduled, so the PSU and input labels keep their previous text.
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // Polls start immediately and repeat every 100 ms on the timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() 
        {
            @Override
            public void run() 
            {
                // This field is read on the Timer thread. The code treats it as tenths of a volt:
                // for example, 123 gives "PSU volts: 12.3" and 5 gives "PSU volts: 0.5".
                int v = module.PSU;
                String psu = "PSU volts: " + (v / 10) + "." + (v % 10);
                // The text is built first and captured by the lambda, so the event-thread update
                // shows the value read in this run.
                SwingUtilities.invokeLater(() -> psuLabel.setText(psu));
                // updateUI posts its own event-thread task, so each tick queues two tasks.
                updateUI();
            }
        }, 0, 100);
    }
    
    /**
     * The module field is read inside the queued lambda, so the task uses whichever Module the
     * field holds when the event thread runs it, not the one present when the task was queued.
     */
    void updateUI(){
        SwingUtilities.invokeLater(() -> {
            // The first output byte holds relays 1 to 8 in bits 0 to 7. For example, data 0x05 has
            // bits 0 and 2 set, so Relay 1 and Relay 3 turn red and the other six turn white.
            int relays = module.DIGITAL_OUTPUTS[0].data;
            relay_1_button.setBackground(getStateColour(relays & 0x01));
            relay_2_button.setBackground(getStateColour(relays & 0x02));
            relay_3_button.setBackground(getStateColour(relays & 0x04));
            relay_4_button.setBackground(getStateColour(relays & 0x08));
            relay_5_button.setBackground(getStateColour(relays & 0x10));
            relay_6_button.setBackground(getStateColour(relays & 0x20));
            relay_7_button.setBackground(getStateColour(relays & 0x40));
            relay_8_button.setBackground(getStateColour(relays & 0x80));
            
            // Only the two lowest bits of the second output byte are shown, as relays 9 and 10.
            relays = module.DIGITAL_OUTPUTS[1].data;
            relay_9_button.setBackground(getStateColour(relays & 0x01));
            relay_10_button.setBackground(getStateColour(relays & 0x02));
            
            // Each input is shown as its raw data value with no scaling. Array positions 0 to 15
            // map to labels 1 to 16.
            a_1_label.setText("Input 1: " + module.ANALOGUE_INPUTS[0].data);
            a_2_label.setText("Input 2: " + module.ANALOGUE_INPUTS[1].data);
            a_3_label.setText("Input 3: " + module.ANALOGUE_INPUTS[2].data);
            a_4_label.setText("Input 4: " + module.ANALOGUE_INPUTS[3].data);
            a_5_label.setText("Input 5: " + module.ANALOGUE_INPUTS[4].data);
            a_6_label.setText("Input 6: " + module.ANALOGUE_INPUTS[5].data);
            a_7_label.setText("Input 7: " + module.ANALOGUE_INPUTS[6].data);
            a_8_label.setText("Input 8: " + module.ANALOGUE_INPUTS[7].data);
            a_9_label.setText("Input 9: " + module.ANALOGUE_INPUTS[8].data);
            a_10_label.setText("Input 10: " + module.ANALOGUE_INPUTS[9].data);
            a_11_label.setText("Input 11: " + module.ANALOGUE_INPUTS[10].data);
            a_12_label.setText("Input 12: " + module.ANALOGUE_INPUTS[11].data);
            a_13_label.setText("Input 13: " + module.ANALOGUE_INPUTS[12].data);
            a_14_label.setText("Input 14: " + module.ANALOGUE_INPUTS[13].data);
            a_15_label.setText("Input 15: " + module.ANALOGUE_INPUTS[14].data);
            a_16_label.setText("Input 16: " + module.ANALOGUE_INPUTS[15].data);
        });
    }
    
    /**
     * Callers pass a masked value rather than 0 or 1. For example, relays & 0x80 gives 128 when
     * that bit is set, which is nonzero and so shows red.
     */
    Color getStateColour(int state){
        if (state == 0)
            return Color.white;
        else
            return Color.red;
    }
            

    /**
     * Returns null when the user cancels, which moduleSelected treats as no choice. The entered
     * text is not checked here.
     */
    public String getCustomIP(){
        return JOptionPane.showInputDialog("Enter custom IP");
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }

    /**
     * Creates every component, sets the initial texts and arranges everything with GroupLayout.
     * The final pack() sizes the frame to the components' preferred sizes.
     */
    private void initComponents() {

        firmwareLabel = new JLabel();
        psuLabel = new JLabel();
        relay_1_button = new JButton();
        relay_2_button = new JButton();
        relay_3_button = new JButton();
        relay_4_button = new JButton();
        relay_5_button = new JButton();
        relay_6_button = new JButton();
        relay_7_button = new JButton();
        relay_8_button = new JButton();
        relay_9_button = new JButton();
        relay_10_button = new JButton();
        a_1_label = new JLabel();
        a_2_label = new JLabel();
        a_3_label = new JLabel();
        a_4_label = new JLabel();
        a_5_label = new JLabel();
        a_6_label = new JLabel();
        a_7_label = new JLabel();
        a_8_label = new JLabel();
        a_9_label = new JLabel();
        a_11_label = new JLabel();
        a_10_label = new JLabel();
        a_16_label = new JLabel();
        a_14_label = new JLabel();
        a_15_label = new JLabel();
        a_12_label = new JLabel();
        a_13_label = new JLabel();
        connectionSettingsPanel = new JPanel();
        moduleSelectionComboBox = new JComboBox<>();
        portLabel = new JLabel();
        portNumber = new JTextField();
        passwordLabel = new JLabel();
        password = new JTextField();

        // With EXIT_ON_CLOSE, the JVM ends after the window listeners have handled windowClosing.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        firmwareLabel.setText("Firmware:      ");

        psuLabel.setText("PSU volts:           ");

        relay_1_button.setText("Relay 1");

        relay_2_button.setText("Relay 2");

        relay_3_button.setText("Relay 3");

        relay_4_button.setText("Relay 4");

        relay_5_button.setText("Relay 5");

        relay_6_button.setText("Relay 6");

        relay_7_button.setText("Relay 7");

        relay_8_button.setText("Relay 8");

        relay_9_button.setText("Relay 9");

        relay_10_button.setText("Relay 10");
        relay_10_button.setPreferredSize(new Dimension(75, 23));

        a_1_label.setText("Input 1: ");

        a_2_label.setText("Input 2:");

        a_3_label.setText("Input 3:");

        a_4_label.setText("Input 4:");

        a_5_label.setText("Input 5:");

        a_6_label.setText("Input 6:");

        a_7_label.setText("Input 7:");

        a_8_label.setText("Input 8:");

        a_9_label.setText("Input 9: ");

        a_11_label.setText("Input 11: ");

        a_10_label.setText("Input 10: ");

        a_16_label.setText("Input 16: ");

        a_14_label.setText("Input 14: ");

        a_15_label.setText("Input 15: ");

        a_12_label.setText("Input 12: ");

        a_13_label.setText("Input 13: ");
        a_13_label.setToolTipText("");

        connectionSettingsPanel.setBorder(BorderFactory.createTitledBorder("Connection Settings"));

        // This single-entry model lasts only until windowOpened calls clearModuleSelection through
        // startScanning.
        moduleSelectionComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Select module." }));
        // Only the popup closing is handled. A selection is therefore acted on whenever the list
        // is dismissed, whether or not the user picked a new item.
        moduleSelectionComboBox.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                moduleSelected(evt);
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
            }
        });

        portLabel.setText("Port:");

        // Default text that connectToModule parses as the port number.
        portNumber.setText("17494");

        passwordLabel.setText("Password:");

        // The settings panel stacks the port and password rows above the module combo.
        GroupLayout connectionSettingsPanelLayout = new GroupLayout(connectionSettingsPanel);
        connectionSettingsPanel.setLayout(connectionSettingsPanelLayout);
        connectionSettingsPanelLayout.setHorizontalGroup(
            connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(connectionSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(moduleSelectionComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(connectionSettingsPanelLayout.createSequentialGroup()
                        .addGroup(connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(passwordLabel)
                            .addComponent(portLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(portNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(password, GroupLayout.PREFERRED_SIZE, 154, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        connectionSettingsPanelLayout.setVerticalGroup(
            connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, connectionSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(connectionSettingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moduleSelectionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally there is a column of relay buttons, a column for inputs 1 to 8 and a column
        // for inputs 9 to 16. Relays 9 and 10 and the settings panel sit below them in the same
        // leading group.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(psuLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(firmwareLabel, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(relay_9_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(relay_10_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(relay_1_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_2_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_3_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_4_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_8_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_7_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_6_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(relay_5_button, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE))
                                    .addGap(18, 18, 18)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(a_2_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_3_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_4_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_5_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_6_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_7_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_8_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_1_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(a_9_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_11_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_10_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_16_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_14_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_15_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_12_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(a_13_label, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)))
                            .addComponent(connectionSettingsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, each of the first eight rows aligns relay n with input n and input n+8 on a
        // shared baseline. Relays 9 and 10, the settings panel, the PSU label and the firmware
        // label follow in that order.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_1_button)
                    .addComponent(a_1_label)
                    .addComponent(a_9_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_2_button)
                    .addComponent(a_2_label)
                    .addComponent(a_10_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_3_button)
                    .addComponent(a_3_label)
                    .addComponent(a_11_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_4_button)
                    .addComponent(a_4_label)
                    .addComponent(a_12_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_5_button)
                    .addComponent(a_5_label)
                    .addComponent(a_13_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_6_button)
                    .addComponent(a_6_label)
                    .addComponent(a_14_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_7_button)
                    .addComponent(a_7_label)
                    .addComponent(a_15_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(relay_8_button)
                    .addComponent(a_8_label)
                    .addComponent(a_16_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(relay_9_button)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(relay_10_button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(connectionSettingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(psuLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(firmwareLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Index 0 is ignored, index 1 asks for an IP, and an index of 2 or more picks modules[index -
     * 2]. For example, index 3 connects to the second scanned module.
     */
    private void moduleSelected(PopupMenuEvent evt) {
        if (moduleSelectionComboBox.getSelectedIndex() > 0){
            System.out.println("Selected -> " + moduleSelectionComboBox.getSelectedItem());
            if (moduleSelectionComboBox.getSelectedIndex() == 1){
                String ip = getCustomIP();
                // A cancelled dialog connects nothing.
                if (ip == null){
                    moduleSelectionComboBox.setSelectedIndex(0);
                    return;
                }
                // connectToModule reads only the IP part of this result; the other arguments are
                // left empty or zero.
                ScanResult sr = new ScanResult(ip, "", 0, "");
                connectToModule(sr);
            }
            else{
                // The subtraction of 2 depends on moduleFound adding to modules only when the
                // combo actually gained an entry.
                connectToModule(modules.get(moduleSelectionComboBox.getSelectedIndex() - 2));
            }
        }
    }

    /**
     * Reads the last polled output bit for the relay and requests the opposite state: a clear bit
     * calls digitalOutputActive and a set bit calls digitalOutputInactive. Because the state comes
     * from polled data, two clicks within one poll interval both see the same bit and request the
     * same change.
     */
    void toggleOutput(int relay){
        int state;
        switch (relay){
            case 1: state = module.DIGITAL_OUTPUTS[0].data & 0x01; break;
            case 2: state = module.DIGITAL_OUTPUTS[0].data & 0x02; break;
            case 3: state = module.DIGITAL_OUTPUTS[0].data & 0x04; break;
            case 4: state = module.DIGITAL_OUTPUTS[0].data & 0x08; break;
            case 5: state = module.DIGITAL_OUTPUTS[0].data & 0x10; break;
            case 6: state = module.DIGITAL_OUTPUTS[0].data & 0x20; break;
            case 7: state = module.DIGITAL_OUTPUTS[0].data & 0x40; break;
            case 8: state = module.DIGITAL_OUTPUTS[0].data & 0x80; break;
            // Relays 9 and 10 use bits 0 and 1 of the second output byte, matching updateUI.
            case 9: state = module.DIGITAL_OUTPUTS[1].data & 0x01; break;
            case 10: state = module.DIGITAL_OUTPUTS[1].data & 0x02; break;
            // Relay numbers outside 1 to 10 return without sending anything to the module.
            default: return;
        }
        // The button colour is not changed here; it follows only on a later poll through updateUI.
        if (state == 0)
            module.digitalOutputActive(relay, 0);
        else
            module.digitalOutputInactive(relay, 0);
            
    }

    /**
     * These fields are assigned in initComponents. The relay buttons are used by setButtonActions,
     * setUIState and updateUI, and the input labels by updateUI.
     */
    private JLabel a_10_label;
    private JLabel a_11_label;
    private JLabel a_12_label;
    private JLabel a_13_label;
    private JLabel a_14_label;
    private JLabel a_15_label;
    private JLabel a_16_label;
    private JLabel a_1_label;
    private JLabel a_2_label;
    private JLabel a_3_label;
    private JLabel a_4_label;
    private JLabel a_5_label;
    private JLabel a_6_label;
    private JLabel a_7_label;
    private JLabel a_8_label;
    private JLabel a_9_label;
    private JLabel firmwareLabel;
    private JLabel portLabel;
    private JLabel passwordLabel;
    private JPanel connectionSettingsPanel;
    private JComboBox<String> moduleSelectionComboBox;
    private JTextField password;
    private JTextField portNumber;
    private JLabel psuLabel;
    private JButton relay_10_button;
    private JButton relay_1_button;
    private JButton relay_2_button;
    private JButton relay_3_button;
    private JButton relay_4_button;
    private JButton relay_5_button;
    private JButton relay_6_button;
    private JButton relay_7_button;
    private JButton relay_8_button;
    private JButton relay_9_button;
}
