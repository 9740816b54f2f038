/*
 * Keeps a registry of named settings for each node, with values held as text. Each constructed
 * Property adds itself to a static map keyed by its owner node, and the static lookups search that
 * node's list by exact name. Typed getters and setters convert the text to and from int, float and
 * boolean, with booleans stored as "1" or "0". getSaveString writes "name=value", which
 * loadSettings splits and hands back to the matching property.
 */
package com.tortenex.service.node.property;

import com.tortenex.service.node.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Property {

  protected enum PropertyType {
    Property,OID
  }


  /**
   * Shared by every property; init creates a node's entry on first use, and only clear removes it.
   */
  private static HashMap<Node, List<Property>> hash = new HashMap<Node, List<Property>>();

  public static List<Property> getList(Node n) {
    return hash.get(n);
  }

  public static void clear(Node n)
  {
    try {
      List<Property> list = Property.getList(n);
      if (list == null) return;

      for (Property p : list) {
        p.onDestroy();
      }

      list.clear();

    } catch (Exception e) {
      return;
    }
    hash.remove(n);
  }

  public static Property get(Node n, String name)
  {
    List<Property> list = Property.getList(n);
    if (list == null) return null;
    for (Property p : list) {
      // Case-sensitive exact match; with duplicate names, the first one added wins.
      if (p.name.compareTo(name) == 0)
        return p;
    }
    return null;
  }

  public static void loadSettings(Node n, String data)
  {
    List<Property> list = Property.getList(n);
    if (list == null) return;

    String[] defAr = data.split("=");
    // "speed=5" gives two parts, but "speed=" gives one and "a=b=c" gives three, so both of those
    // are ignored.
    if (defAr.length != 2) return;

    String lName = defAr[0];

    for (Property p : list) {
      if (p.name.compareTo(lName) == 0) {
        p.loadSaveValue(defAr[1]);
        break;
      }
    }
  }

  protected PropertyType type;
  protected Node owner;
  protected StringBuilder valBuilder;
  protected String name;
  protected int nameKey;
  protected int unitKey;

  public Property(Node _owner, String _name, String val) {
    init(_owner, _name, -1, -1, val);
  }

  public Property(Node _owner, String _name, int nameRes, int unitRes, String val) {
    init(_owner, _name, nameRes, unitRes, val);
  }

  private void init(Node _owner, String _name, int nameRes, int unitRes, String val) {
    type = PropertyType.Property;

    owner = _owner;
    name = _name;
    nameKey = nameRes;
    unitKey = unitRes;


    valBuilder = new StringBuilder();
    valBuilder.append(val);

    List<Property> list = getList(owner);
    if (list == null)
    {
      list = new ArrayList<Property>();
      hash.put(owner, list);
    }
    list.add(this);

  }

  public void onDestroy()
  {
    owner = null;
    name = null;
    valBuilder = null;
  }

  public String getName() {
    // A nameKey of -1 means there is no resource key, so the raw name is returned.
    if (nameKey != -1)
      return owner.getGateway().getService().helper.str.get(nameKey, name);
    return name;
  }

  public String toString() {
    return getName();
  }

  public String getValue() {
    return valBuilder.toString();
  }

  public int getInt() {
    try {
      return Integer.parseInt(valBuilder.toString());
    } catch (Exception e) {
      // Unparsable text is logged and read as 0, while getFloat returns 0 without logging.
      owner.Log.e(e);
      return 0;
    }
  }

  public float getFloat() {
    try {
      return Float.parseFloat(valBuilder.toString());
    } catch (Exception e) {
      return 0;
    }
  }

  public boolean getBoolean() {
    // Only the exact text "1" is true, so "true" reads as false.
    return valBuilder.toString().compareTo("1") == 0;
  }

  public String setValue(String val) {
    // An equal value leaves the builder untouched.
    if (val.compareTo(valBuilder.toString()) == 0) return val;

    valBuilder.setLength(0);
    valBuilder.append(val);

    return valBuilder.toString();
  }

  public String setValue(int val) {
    return setValue(String.valueOf(val));
  }

  public String setValue(float _val) {
    // Keeps two decimals, so 3.14159f is stored as "3.14", with a point in every locale.
    return setValue(String.format(Locale.US, "%1.2f", _val));
  }

  public String setValue(boolean _val) {
    return setValue(_val ? "1" : "0");
  }

  public Node getOwner() {
    return owner;
  }

  protected String getSaveValue() {
    return valBuilder.toString();
  }

  protected void loadSaveValue(String val) {
    setValue(val);
  }

  public String getSaveString() {
    return name + "=" + getSaveValue();
  }

  public boolean match(String val) {
    return valBuilder.toString().compareTo(val) == 0;
  }

  public boolean needSave() {
    return true;
  }

}
