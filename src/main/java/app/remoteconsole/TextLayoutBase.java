/*
 * Base for a canvas that shows word-wrapped text. Subclasses fill items with words (via addWord),
 * EMPTY_LINE and RULE_MARKER entries. layoutLines wraps them greedily into lines by the current
 * width, and paint draws those lines with a horizontal line for each rule marker. Layout is
 * rebuilt only while dirty is set, which checkSize does when the canvas size changes; code that
 * changes items must also set it.
 */
package app.remoteconsole;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

public abstract class TextLayoutBase
  extends Canvas
{
  /**
   * Output of layoutLines: Strings, plus RULE_MARKER entries.
   */
  private Vector lines = new Vector();
  private Dimension minSize = new Dimension(10, 10);
  private Dimension preferredSize;
  private int preferredWidth = 300;
  private int height;
  /**
   * Wrap width: preferredWidth at first, then the canvas width once paint has run.
   */
  private int width = 300;
  private boolean usePreferredMin;
  private boolean autoWidth;
  private FontMetrics metrics;
  
  protected static final Object EMPTY_LINE = new Object();
  protected static final Object RULE_MARKER = new Object();
  protected Vector items = new Vector();
  protected boolean dirty = true;
  
  public TextLayoutBase() {}
  
  public TextLayoutBase(int preferredWidth) { this.width = preferredWidth;
    this.preferredWidth = preferredWidth;
  }
  
  public abstract void setWrappedText(String text);
  
  public Dimension getPreferredSize() {
    layoutLines();
    return preferredSize;
  }
  
  public Dimension getMinimumSize() {
    if (usePreferredMin) {
      return getPreferredSize();
    }
    return minSize;
  }
  
  public void setMinSizeFromPreferred(boolean b)
  {
    usePreferredMin = b;
  }
  
  public void setAutoWidth(boolean b)
  {
    autoWidth = b;
  }
  
  public void update(Graphics g)
  {
    paint(g);
  }
  
  public void paint(Graphics g)
  {
    checkSize();
    layoutLines();
    int lineHeight = metrics.getHeight();
    
    // The first baseline sits one max ascent below the top, and each line adds one font height.
    int y = metrics.getMaxAscent();
    int lines = this.lines.size();
    
    Dimension size = getSize();
    g.setColor(getBackground());
    g.fillRect(0, 0, size.width, size.height);
    
    g.setColor(getForeground());
    for (int i = 0; i < lines; i++) {
      Object line = this.lines.elementAt(i);
      if ((line instanceof String)) {
        g.drawString((String)line, 0, y);
      } else if (line == RULE_MARKER)
      {
        // The rule is drawn half an ascent above the baseline, through the middle of its text row.
        int ruleY = y - metrics.getMaxAscent() / 2;
        
        g.drawLine(0, ruleY, width, ruleY);
      }
      y += lineHeight;
    }
  }
  
  public void setPreferredWidth(int width)
  {
    preferredWidth = width;
    dirty = true;
  }
  
  public int getPreferredWidth() {
    return preferredWidth;
  }
  
  private void checkSize() {
    Dimension size = getSize();
    
    if ((width != size.width) || (height != size.height)) {
      width = size.width;
      height = size.height;
      dirty = true;
    }
  }
  
  // Wraps the queued words into lines that fit the current width
  private void layoutLines()
  {
    int currentWidth = 0;
    
    if (metrics == null) {
      metrics = getFontMetrics(getFont());
    }
    // Example at width 100 with "alpha" (40 px), "beta" (35) and "gamma" (45): "alpha beta" fits,
    // adding "gamma" does not, so "alpha beta" is stored and "gamma" starts the next line.
    if (dirty) {
      String line = null;
      lines.setSize(0);
      
      int nItems = items.size();
      for (int i = 0; i < nItems; i++) {
        Object item = items.elementAt(i);
        if (item == EMPTY_LINE) {
          // An empty line ends the pending line, or adds a blank line if none is pending.
          if (line != null) {
            lines.addElement(line);
            line = null;
          } else {
            lines.addElement("");
          }
        }
        else if (item == RULE_MARKER) {
          if (line != null) {
            lines.addElement(line);
            line = null;
          }
          lines.addElement(RULE_MARKER);
        } else if ((item instanceof String)) {
          String newLine;
          if (line == null) {
            newLine = (String)item;
          } else {
            newLine = line + ' ' + (String)item;
          }
          int newWidth = metrics.stringWidth(newLine);
          // A word wider than the width on its own still gets its own line rather than being
          // split.
          if (newWidth > width && line != null)
          {
            lines.addElement(line);
            line = (String)item;
            currentWidth = Math.max(currentWidth, metrics.stringWidth(line));
          }
          else {
            line = newLine;
            if (newWidth > currentWidth) {
              currentWidth = newWidth;
            }
          }
        }
      }
      
      if (line != null) {
        lines.addElement(line);
      }
      dirty = false;
      

      // Example: 3 lines at font height 15, ascent 12 and descent 3 give 15*2+12+3 = 45.
      height = (metrics.getHeight() * (lines.size() - 1) + metrics.getMaxAscent() + metrics.getMaxDescent());
      

      // autoWidth uses the widest line; otherwise the preferred width is used.
      if (autoWidth) {
        preferredSize = new Dimension(currentWidth, height);
      } else {
        preferredSize = new Dimension(preferredWidth, height);
      }
    }
  }
  
  /**
   * Turns the buffered characters into one word item and empties the buffer; an empty buffer adds
   * nothing.
   */
  protected void addWord(StringBuffer out) {
    if (out.length() != 0) {
      items.addElement(out.toString());
      out.setLength(0);
    }
  }
}
