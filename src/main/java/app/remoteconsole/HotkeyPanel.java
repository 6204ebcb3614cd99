/*
 * Builds a grid of AWT buttons from parallel label and code strings and turns each press into
 * input for the remote side. A code starting with "kvm" makes a button that sends a port switch.
 * Any other code is read as hex key numbers that a MacroButton presses in order, with three
 * reserved values for no-op, release-all and pause. All buttons share the panel's locked flag, key
 * handler and delay, and a definition that fails to parse is logged and left out.
 */
package app.remoteconsole;

import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

public class HotkeyPanel extends Panel
{
  public static final boolean DEBUG = false;
  
  ServerConsolePanelBase console;
  KeyEventHandler keyHandler;
  PrintStream log;
  boolean locked;
  int delay;
  int columns;
  final int maxColumns = 16;
  
  /**
   * Reserved macro values, written as f0, f1 and f2 in a code string; every other value is pressed
   * as a key.
   */
  final static int CODE_NOOP = 240;
  
  final static int CODE_RELEASE = 241;
  
  final static int CODE_DELAY = 242;
  
  public HotkeyPanel(ServerConsolePanelBase console, KeyEventHandler keyHandler, String[] labels, String[] codes, String[] overrides, PrintStream log, boolean locked, int delay)
  {
    this.console = console;
    this.log = log;
    this.locked = locked;
    this.keyHandler = keyHandler;
    this.delay = delay;
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gridbag);
    
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0D;c.weighty = 1.0D;
    c.insets = new Insets(0, 0, 0, 0);
    
    int col = labels.length;
    if (col != codes.length) {
      log.println("Console: WARNING: hotkey definition mismatch, some buttons will be ignored");
      
      // Only pairs present in both arrays become buttons.
      col = Math.min(labels.length, codes.length);
    }
    columns = col;
    // The count is divided by 2, 3 and so on until a row holds at most 16: for 40 buttons, 40/2=20
    // is still too wide, so 40/3=13 is used.
    int i = 2;
    while (columns > maxColumns) {
      columns = col / i++;
    }
    for (i = 0; i < col; i++)
      try {
        // An entry with no code gets no button.
        if ((codes[i] == null) || (codes[i].length() == 0))
        {

          continue;
        }
        Button button;
        if (codes[i].startsWith("kvm")) {
          button = new KeyButton(this, labels[i], codes[i]);
        } else
          button = new MacroButton(this, labels[i], codes[i], overrides[i]);
        // REMAINDER ends the row at this button.
        if (((i > 0) && (i % columns == 0)) || (i == labels.length - 1)) {
          c.gridwidth = GridBagConstraints.REMAINDER;
        } else
          c.gridwidth = 1;
        gridbag.setConstraints(button, c);
        add(button);
      } catch (ParseException pe) {
        log.println("Console: hotkey error: " + pe);
        log.println("Console: hotkey configuration error: ignored!");
      }
  }
  
  public void setLocked(boolean locked) {
    this.locked = locked;
  }
  
  /**
   * Sends a KVM port switch, whose port number is parsed from the code string.
   */
  static class KeyButton extends Button implements ActionListener {
    short key;
    private final HotkeyPanel outer;
    
    public KeyButton(HotkeyPanel panel, String label, String code) throws ParseException
    {
      super(label);
      outer = panel;
      
      StringTokenizer t = new StringTokenizer(code);
      try {
        // The first token ("kvm") is skipped and the second is parsed as decimal, so "kvm 3" gives
        // port 3; a missing or non-numeric token becomes a ParseException, which the panel logs.
        t.nextToken();
        key = Short.parseShort(t.nextToken(), 10);
      } catch (Exception e) {
        throw new ParseException(code, 0);
      }
      addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent ev) {
      outer.console.screenCanvas.sendPortSwitch(key);
    }
  }
  
  /**
   * Presses and releases a parsed list of key numbers on the key handler, optionally after the
   * user confirms.
   */
  static class MacroButton extends Button implements ActionListener {
    private Vector codes;
    private boolean confirmRequired;
    private static final String CONFIRM_PREFIX = "confirm";
    private final HotkeyPanel outer;
    
    public MacroButton(HotkeyPanel panel, String label, String code, String override) throws ParseException {
      outer = panel;
      parse(label, code, override);
      addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent ev) {
      // The click reaches the console's visit even when locked then stops sending.
      outer.console.visit((Component)ev.getSource());
      
      if (outer.locked) {
        return;
      }
      if (confirmRequired) {
        ConfirmDialog dialog = new ConfirmDialog("Do you really want to send '" + 
          getLabel() + "'?", "Confirmation", true, true);
        dialog.show();
        // Nothing is sent unless the dialog reports confirmed after show returns.
        boolean ok = dialog.confirmed;
        dialog.dispose();
        if (!ok) {
          return;
        }
      }
      // Pressed keys are kept on a stack so they are released in reverse order
      Stack keyStack = new Stack();
      // Example: codes "1d 38 f2 f1" press 0x1d, then 0x38, sleep delay ms, then release 0x38,
      // then 0x1d.
      for (int i = 0; i < codes.size(); i++) {
        Short code = (Short)codes.elementAt(i);
        switch (code.shortValue())
        {

        case CODE_NOOP: 
          break;
        

        case CODE_RELEASE: 
          releaseAll(keyStack);
          break;
        

        case CODE_DELAY: 
          try {
            // A failed or interrupted sleep is ignored and the macro goes on.
            Thread.sleep(outer.delay); } catch (Exception e) {}
          break;
        default: 
          keyStack.push(code);
          outer.keyHandler.internalPressed(code.shortValue(), KeyEventHandler.KEYBOARD);
        }
        
        

      }
      
      // Keys still held at the end are released, so the macro never leaves a key down.
      releaseAll(keyStack);
    }
    
    private void releaseAll(Stack keyStack)
    {
      try {
        for (;;) {
          // Pops until pop throws EmptyStackException, which ends the loop.
          Short key = (Short)keyStack.pop();
          outer.keyHandler.released(key.shortValue(), KeyEventHandler.KEYBOARD);
        }
      }
      catch (EmptyStackException e) {}
    }
    


    private void parse(String label, String keyList, String override)
      throws ParseException
    {
      // A null or empty label rejects the whole definition.
      if ((label == null) || (label.length() == 0)) {
        throw new ParseException(label, 0);
      }
      String buttonLabel = label.trim();
      
      confirmRequired = false;
      // A label such as "confirm Reboot" sets confirmRequired and shows "Reboot".
      if (buttonLabel.startsWith(CONFIRM_PREFIX)) {
        confirmRequired = true;
        buttonLabel = buttonLabel.substring(CONFIRM_PREFIX.length()).trim();
      }
      // A non-empty override replaces the shown text, but the confirm flag still comes from the
      // label.
      if ((override != null) && (override.length() > 0)) {
        setLabel(override);
      } else {
        setLabel(buttonLabel);
      }
      codes = new Vector();
      StringTokenizer t = new StringTokenizer(keyList);
      while (t.hasMoreTokens()) {
        try {
          // Each whitespace-separated token is hex, narrowed to a short; one bad token rejects the
          // whole button.
          int num = Integer.parseInt(t.nextToken(), 16);
          codes.addElement(new Short((short)num));
        } catch (NumberFormatException e) {
          throw new ParseException(keyList, 0);
        }
      }
    }
  }
}
