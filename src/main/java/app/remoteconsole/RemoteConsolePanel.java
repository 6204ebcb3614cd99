/*
 * Shows the remote screen and turns local input into console input. Mouse events are scaled back
 * to desktop coordinates and go to the MouseHandler. Key events are mapped by a KeyTranslator to
 * key numbers for the KeyEventHandler, and any focus event releases every key. desktopSize holds
 * remote pixels and viewSize the drawn size, with scaleX and scaleY between them, set directly or,
 * in fit-to-window mode, from the console's display area. setConnection must run before input is
 * handled, and holding all configured sync keys together makes the mouse handler release the
 * mouse.
 */
package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

public class RemoteConsolePanel extends Panel
{
  ServerConsolePanelBase console;
  PrintStream log;
  RemoteConsoleApplet applet;
  ConnectionThread connection;
  KeyEventHandler keyHandler;
  KeyTranslator translator;
  MouseHandler mouseHandler;
  /**
   * Maps each configured sync key number to whether it is held now; an empty table turns syncing
   * off.
   */
  Hashtable pressedKeys;
  /**
   * True once all sync keys are up, so one held combination releases the mouse only once.
   */
  boolean synced;
  int keyCount;
  String[] keyNames;
  Dimension desktopSize;
  Dimension viewSize;
  double scaleX = 1.0D;
  double scaleY = 1.0D;
  /**
   * Set when both scales are within 5% of 1; mouse coordinates are then used as they are and the
   * screen is painted unscaled.
   */
  boolean unscaled = true;
  boolean fitToWindow = false;
  boolean readabilityFilter = false;
  boolean debug = false;
  boolean disabled;
  ScreenView screen;
  int state = 0;
  
  public RemoteConsolePanel(RemoteConsoleApplet applet, ServerConsolePanelBase console, PrintStream log, int width, int height, boolean disabled, KeyEventHandler keyHandler, String syncKeys)
  {
    this.applet = applet;
    this.log = log;
    this.disabled = disabled;
    this.keyHandler = keyHandler;
    this.console = console;
    // The translator depends on the key handler's layout and a locale; setKeyLocale rebuilds it
    // for another locale.
    this.translator = KbdFactory.getInstance().getKeyTranslator(keyHandler.getActualLayout().getName(), applet.getLocale());
    
    desktopSize = new Dimension(width, height);
    viewSize = desktopSize;
    
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                 | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    try
    {
      setSyncKeys(syncKeys);
    }
    catch (ParseException e) {
      log.println("Console: Mousesync hotkey error: " + e);
    }
  }
  
  /**
   * The previous connection is removed from the keyboard listeners first, so key events do not
   * reach both; connection must not be null.
   */
  public void setConnection(ConnectionThread connection) {
    if (this.connection != null) {
      keyHandler.removeKeyboardListener(this.connection);
    }
    this.connection = connection;
    keyHandler.addKeyboardListener(this.connection);
    
    screen = connection.getScreenView();
    screen.setReadabilityFilter(readabilityFilter);
  }
  
  public void setScreen(ScreenView screen)
  {
    this.screen = screen;
  }
  
  /**
   * Clears what another source (the remote desktop) drew on the canvas; the requested full update
   * then redraws the screen.
   */
  public void clear()
  {
    Graphics g = getGraphics();
    if (g != null) {
      g.clearRect(0, 0, getWidth(), getHeight());
      g.dispose();
    }
  }
  
  public void setMouseHandler(MouseHandler mouseHandler)
  {
    this.mouseHandler = mouseHandler;
  }
  
  /**
   * Skips AWT's default background clear and paints directly.
   */
  public void update(Graphics g)
  {
    paint(g);
  }
  
  public void paint(Graphics g)
  {
    if (screen != null) {
      screen.paint(g, !unscaled, viewSize);
    }
  }
  
  public String toString()
  {
    if (connection == null) {
      return "Console not connected";
    }
    return "Console(" + connection + "): Desktop size is " + desktopSize.width + " x " + desktopSize.height;
  }
  


  public Dimension getPreferredSize()
  {
    return viewSize;
  }
  
  public Dimension getMinimumSize() {
    return viewSize;
  }
  
  public void setKeyLocale(Locale locale) {
    translator = KbdFactory.getInstance().getKeyTranslator(keyHandler.getActualLayout().getName(), locale);
  }
  
  public void setDisabled(boolean disable) {
    disabled = disable;
  }
  
  /**
   * Does nothing unless the size changed or force is set; refresh passes force to rebuild the view
   * at the current size.
   */
  public void setDesktopSize(Dimension newSize, boolean force) {
    if ((force) || (newSize.width != desktopSize.width) || (newSize.height != desktopSize.height))
    {

      desktopSize = newSize;
      if (screen != null) {
        screen.setFrameSize(desktopSize);
      }
      Dimension viewSize;
      if (fitToWindow)
      {




        // In fit mode the scale follows the display area, and the console is not resized.
        applyScale(console.getDisplayAreaSize());

      }
      else
      {
        // computeScaledSize stores the new view size in the field; this local only passes it to
        // resizeToFit.
        viewSize = computeScaledSize(newSize.width, newSize.height);
        console.resizeToFit(viewSize);
      }
      log.println(this);
    }
  }
  

  public void refresh()
  {
    setDesktopSize(desktopSize, true);
  }
  



  public void setReadabilityFilter(boolean enabled)
  {
    readabilityFilter = enabled;
    screen.setReadabilityFilter(enabled);
  }
  
  /**
   * Example: 0.97 by 1.02 counts as unscaled and becomes 1.0 by 1.0; if already unscaled, it
   * returns without resizing.
   */
  public void setScale(double sx, double sy) {
    // scales close to 1 are treated as unscaled
    if ((sx > 0.95D) && (sx < 1.05D) && (sy > 0.95D) && (sy < 1.05D)) {
      if (unscaled) {
        return;
      }
      unscaled = true;
      sy = this.scaleY = 1.0D;sx = this.scaleX = 1.0D;
    } else {
      unscaled = false;
      this.scaleX = sx;this.scaleY = sy;
    }
    Dimension viewSize = computeScaledSize(desktopSize.width, desktopSize.height);
    if (!fitToWindow) {
      console.resizeToFit(viewSize);
    }
  }
  


  public void setScaleToFit(boolean fit)
  {
    if (fit == fitToWindow) return;
    fitToWindow = fit;
    if (fitToWindow) {
      applyScale(console.getDisplayAreaSize());
    } else {
      setScale(1.0D, 1.0D);
    }
  }
  
  /**
   * Example: an 800 x 600 display area over a 1024 x 768 desktop gives 0.78125 on both axes, so
   * the view is 800 x 600.
   */
  private void applyScale(Dimension size) {
    setScale((double)size.width / desktopSize.width, 
      (double)size.height / desktopSize.height);
  }
  
  /**
   * Truncates toward zero and also resizes this panel, so getPreferredSize and getMinimumSize
   * return the new size.
   */
  private Dimension computeScaledSize(int w, int h) {
    viewSize = new Dimension((int)(scaleX * w), (int)(scaleY * h));
    setSize(viewSize);
    return viewSize;
  }
  
  public void processEvent(AWTEvent e)
  {
    // Input is ignored until a connection is set and while disabled.
    if ((connection == null) || (disabled)) { return;
    }
    try
    {
      if (debug && (e instanceof KeyEvent)) {
        log.println(e);
      }
      int id = e.getID();
      MouseEvent me;
      KeyEvent ke; if ((e instanceof MouseEvent)) {
        me = (MouseEvent)e;
        if (!unscaled) {
          int x = me.getX();
          int y = me.getY();
          // Divides by the scale: at 0.78125 a click at x=400 moves by 112 to desktop x=512.
          me.translatePoint((int)(x / scaleX) - x, (int)(y / scaleY) - y);
        }
        // Points right of or below the remote desktop are dropped.
        if ((me.getX() >= desktopSize.width) || (me.getY() >= desktopSize.height))
        {


          return;
        }
        mouseHandler.handleMouse(me);
      } else if ((e instanceof KeyEvent)) {
        ke = (KeyEvent)e;
        Short keyNo = translator.translateKeyEvent(ke);
        if (null != keyNo) {
          if (debug) {
            System.out.println("Key Translator " + translator.getLocale() + 
              " found key number: " + keyNo);
          }
          updateSync(keyNo, id);
          keyHandler.handleHardKbdEvent(keyNo, id);
          // Consuming the event keeps AWT from handling a key that was sent to the remote side.
          ke.consume();
        } else if (KeyEvent.KEY_TYPED != id) {
          // KEY_TYPED events have no key number, so only other unmapped events are reported.
          System.out.println("ERROR: no key number found for " + e);
        }
      }
      else if ((e instanceof FocusEvent))
      {

        keyHandler.releaseAllKeys();
      } else if (((e instanceof ComponentEvent)) && 
        (fitToWindow)) {
        applyScale(((ServerConsolePanelBase)e.getSource()).getDisplayAreaSize());
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  



  // Triggers a mouse sync once all sync keys are held down at the same time
  public void updateSync(Short keyNo, int keyAction)
  {
    // Nothing is tracked when no sync keys are set.
    if (pressedKeys.isEmpty()) {
      return;
    }
    switch (keyAction)
    {

    // Only configured sync keys are tracked.
    case KeyEvent.KEY_PRESSED: 
      if (pressedKeys.containsKey(keyNo)) {
        pressedKeys.put(keyNo, new Boolean(true));
      }
      
      break;
    case KeyEvent.KEY_RELEASED: 
      if (pressedKeys.containsKey(keyNo)) {
        pressedKeys.put(keyNo, new Boolean(false));
      }
      
      break;
    default: 
      break;
    }
    // Example: with sync keys 1d and 38, pressing both while synced releases the mouse once; both
    // must come up before it can happen again.
    if (!pressedKeys.contains(new Boolean(false))) {
      if (debug) {
        System.out.println("Sync: all keys pressed");
      }
      if (synced) {
        mouseHandler.releaseMouse();
        synced = false;
      }
    }
    if (!pressedKeys.contains(new Boolean(true))) {
      synced = true;
    }
  }
  

  /**
   * Keys are hex numbers separated by whitespace; null leaves the table empty, and a bad token
   * throws after the earlier keys were added.
   */
  public void setSyncKeys(String keys)
    throws ParseException
  {
    synced = true;
    pressedKeys = new Hashtable();
    if (keys == null) {
      return;
    }
    StringTokenizer t = new StringTokenizer(keys);
    while (t.hasMoreTokens()) {
      try {
        int num = Integer.parseInt(t.nextToken(), 16);
        if (debug) {
          System.out.println("Sync: parsed keyNo: " + num);
        }
        pressedKeys.put(new Short((short)num), new Boolean(false));
      }
      catch (NumberFormatException e) {
        throw new ParseException(keys, 0);
      }
    }
  }
  
  public void sendPortSwitch(short port)
  {
    // Does nothing without a connection or while disabled; a send failure is only logged.
    if ((connection == null) || (disabled)) { return;
    }
    try
    {
      connection.sendPortSwitch(port);
    }
    catch (IOException e) {
      log.println("Console: Kvm port switch error: " + e.getMessage());
    }
  }
}
