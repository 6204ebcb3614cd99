/*
 * Supplies the console panel as a new ExtendedConsolePanel.
 */
package app.remoteconsole;

public class ConsolePanelFactory {
    static ServerConsolePanelBase createConsolePanel() {
        return new ExtendedConsolePanel();
    }
}
