/*
 * A checkbox menu item that carries a value object chosen by its creator.
 */
package app.remoteconsole;

import java.awt.CheckboxMenuItem;

class ValueMenuItem
  extends CheckboxMenuItem
{
  public Object value;
  
  public ValueMenuItem(String label, Object data, boolean on)
  {
    super(label, on);
    this.value = data;
  }
}
