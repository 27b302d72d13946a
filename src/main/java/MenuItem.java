/** An entry of a MenuForm: a plain entry, a choice among options ({label, value} rows) or a text field.
 */
public class MenuItem {

  public String label, key, subtitle;
  public Object data;
  public StringBuffer text;
  public Object[][] options;
  public int selection = -1, icon = -1, maxLength;

  public MenuItem(String label) {
    this.label = label;
  }

  public MenuItem(String label, Object data) {
    this(label);
    this.data = data;
  }

  public MenuItem(String label, Object[][] options) {
    this(label);
    this.options = options;
  }

  public MenuItem(String label, String text, int maxLength) {
    this(label);
    this.text = new StringBuffer(text == null ? "" : text);
    this.maxLength = maxLength;
  }

  public MenuItem(String label, Object data, String key) {
    this(label, data);
    this.key = key;
  }

  public final String getValue() {
    return key != null ? key : label;
  }

  public final String getDescription() {
    return data instanceof String ? (String) data : null;
  }
}
