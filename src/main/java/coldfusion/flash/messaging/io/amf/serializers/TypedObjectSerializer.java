package coldfusion.flash.messaging.io.amf.serializers;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionMessageOutput;
import flex.messaging.io.amf.serializers.CustomSerializer;
import flex.messaging.io.amf.translator.BeanProperty;
import flex.messaging.io.amf.translator.TranslationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypedObjectSerializer
  extends CustomSerializer
{
  private static final List genericClasses = new ArrayList();

  private static final List genericMapPrefixes = new ArrayList();

  private static Set ignoreClasses = null;

  private static Map ignoreProperties = new HashMap();

  private static Set genericObjectAttributes = new HashSet(Arrays.asList(BeanProperty.getProperties(new Object())));

  static Class classType = null;

  static Class objectType = null;

  static
  {
    genericClasses.add("java.lang.Object");

    genericMapPrefixes.add("java.util.");
  }

  public void writeObject(ActionMessageOutput out, Object obj, TranslationContext context)
    throws IOException
  {
    if (obj != null) {
      ASObject attrs;
      // An ASObject is written as it stands, with no type or property lookup.
      if ((obj instanceof ASObject)) {
        attrs = (ASObject)obj;
      } else {
        String className = obj.getClass().getName();
        String packageName = getPackage(obj);
        // Registering the ASObject before populating means a later encounter of the same object
        // reuses this map instead of building another.
        Object refObj = context.getKnownObjects().get(obj);
        if ((refObj == null) || (!(refObj instanceof ASObject)))
        {
          attrs = new ASObject();
          context.getKnownObjects().put(obj, attrs);
        } else {
          attrs = (ASObject)refObj;
        }

        // Generic objects and standard java.util maps are sent untyped
        if ((!genericClasses.contains(className)) && (!((obj instanceof Map) && (packageName != null) && (genericMapPrefixes.contains(packageName + ".")))))
        {
          attrs.setType(className);
        }

        populate(obj, attrs);
      }

      out.writeObject(attrs);
    } else {
      out.writeObject(null);
    }
  }

  /**
   * Fills and returns the map passed in; a property whose getter throws is left out.
   */
  public static Map populate(Object _compositeData, Map _map)
  {
    BeanProperty[] props = BeanProperty.getProperties(_compositeData);

    BeanProperty prop = null;
    for (int i = 0, l = props.length; i < l; i++)
    {
      prop = props[i];
      // Properties every Object has are never copied.
      if (!genericObjectAttributes.contains(prop)) {
        String name = prop.getName();

        // A property is copied only if it is readable, not ignored on its class or any superclass,
        // and its declared type is not ignored.
        if ((!doIgnoreProperty(_compositeData.getClass(), name)) && (prop.isRead()) && (!doIgnoreClass(prop.getReadType())))
        {
          Object value = null;
          try {
            value = prop.get();
          } catch (Exception e) {
            // Properties that cannot be read are skipped
            continue;
          }
          _map.put(name, value);
        }
      }
    }
    return _map;
  }

  private static String getPackage(Object obj)
  {
    if (obj != null) {
      Package pack = obj.getClass().getPackage();
      if (pack != null) {
        return pack.getName();
      }
    }
    return null;
  }

  public static boolean doIgnoreClass(Class _class)
  {
    if (_class == null) {
      return false;
    }

    if (classType == null) {
      classType = loadClass("java.lang.Class");
    }

    // Class-typed properties are always skipped, even when no ignore set exists.
    if (classType.equals(_class)) {
      return true;
    }

    if (ignoreClasses == null) {
      return false;
    }

    boolean doIgnore = ignoreClasses.contains(_class);

    if (objectType == null) {
      objectType = loadClass("java.lang.Object");
    }

    if (objectType.equals(_class)) {
      return doIgnore;
    }

    // Walking the superclass chain makes an ignored class also cover its subclasses; interfaces
    // reach null and stop.
    if (doIgnore) {
      return true;
    }
    return doIgnoreClass(_class.getSuperclass());
  }

  public static boolean doIgnoreProperty(Class _class, String property)
  {
    if (_class == null) {
      return false;
    }

    boolean doIgnore = false;

    if (ignoreProperties.containsKey(_class)) {
      doIgnore = ((Set)ignoreProperties.get(_class)).contains(property);
    }

    if (objectType == null) {
      objectType = loadClass("java.lang.Object");
    }

    if (objectType.equals(_class)) {
      return doIgnore;
    }

    // A property ignored on a superclass stays ignored in every subclass.
    if (doIgnore) {
      return true;
    }
    return doIgnoreProperty(_class.getSuperclass(), property);
  }

  static Class loadClass(String _name)
  {
    try {
      return Class.forName(_name);
    }
    catch (ClassNotFoundException e) {
      // Only core classes are loaded here, so failure is raised as an error.
      throw new NoClassDefFoundError(e.getMessage()); }
  }
}
