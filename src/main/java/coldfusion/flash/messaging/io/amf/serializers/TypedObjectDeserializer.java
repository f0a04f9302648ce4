package coldfusion.flash.messaging.io.amf.serializers;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.translator.TranslationContext;

public class TypedObjectDeserializer
  extends flex.messaging.io.amf.serializers.TypedObjectDeserializer
{
  /**
   * A null type returns the traits argument unchanged, without calling the superclass.
   */
  public Object createObject(String type, Object traits, TranslationContext context)
  {
    Object attrs = traits;
    // Non-Flex types are kept as typed generic objects instead of being instantiated
    if ((type != null) && (!type.startsWith("flex.")))
    {
      attrs = new ASObject();
      ((ASObject)attrs).setType(type);
    }
    else if (type != null) {
      attrs = super.createObject(type, attrs, context);
    }
    return attrs;
  }

  public void setValue(String type, Object obj, String attr, Object val, TranslationContext context)
  {
    // Attributes of objects built as ASObject by createObject are stored as map entries.
    if ((obj instanceof ASObject)) {
      ((ASObject)obj).put(attr, val);
    } else {
      super.setValue(type, obj, attr, val, context);
    }
  }
}
