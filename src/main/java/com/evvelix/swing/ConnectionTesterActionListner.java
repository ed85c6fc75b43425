/*
 * Checks the host and port typed into two text fields when the action fires, then asks the node
 * manager to connect and reports the outcome in a dialog over the top panel. A successful test
 * relabels the button "Tested"; any returned error message sets it back to "Test Connection".
 */
package com.evvelix.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConnectionTesterActionListner implements ActionListener {

    private JPanel topPanel;
    private JTextField hostTF;
    private JTextField portTF;
    private EvveLixNodeManager nodeManager;
    private JButton testVMButton;

    public ConnectionTesterActionListner(JTextField host, JTextField port,
            JPanel topPanel, EvveLixNodeManager nodeManager, JButton testVMButton) {
        this.topPanel = topPanel;
        this.hostTF = host;
        this.portTF = port;
        this.nodeManager = nodeManager;
        this.testVMButton = testVMButton;
    }

    /**
     * Any text that does not parse as an int, such as "80a" or an empty field, becomes -1 so that
     * the caller's range check rejects it.
     */
    private int getNumber(String string) {
        int result = -1;
        try {
            result = Integer.parseInt(string);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public void actionPerformed(ActionEvent e) {

        if (hostTF.getText() == null || hostTF.getText().length() == 0) {
            JOptionPane.showMessageDialog(topPanel, "Host name cannot be empty");
            return;
        }

        int portNumber = getNumber(portTF.getText());
        // Only 0 to 65535 passes; "70000" parses but is refused with the same message as text that
        // is not a number.
        if (portNumber < 0 || portNumber > 65535) {
            JOptionPane.showMessageDialog(topPanel,
                    "Port number must be a number");
            return;
        }

        // A null result means a socket is now open and stored under "host:port" for later sync and
        // tracing calls.
        String result = nodeManager.testNodeAlive(hostTF.getText(), portNumber);
        if (result == null) {
            JOptionPane.showMessageDialog(topPanel,
                    "Connection tested successfully.");
            testVMButton.setText("Tested");
        } else {
            JOptionPane.showMessageDialog(topPanel,
                    result);
            testVMButton.setText("Test Connection");
        }
    }
}
