package app.remoteconsole;

import java.awt.CheckboxMenuItem;

/**
 * Checkbox menu item carrying an arbitrary value for its listener to read back.
 */
class DataCheckboxMenuItem
  extends CheckboxMenuItem
{
  public Object data;
  
  public DataCheckboxMenuItem(String label, Object data, boolean on)
  {
    super(label, on);
    this.data = data;
  }
}
