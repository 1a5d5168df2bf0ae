package app.accessory.feedback;

import app.railway.control.ElementAttribute;

/**
 * Maps the ordinal of an {@code ElementAttribute} to a switch case index.
 */
class ModeSwitchMap {
   /** The switchmap itself */
   static final int elementAttributeMap[] =
      new int[ElementAttribute.values().length];
   static {
      // Indices start at 1 so 0 marks an unmapped attribute. A missing constant leaves only its
      // own slot at 0.
      try {elementAttributeMap[ElementAttribute.ADDRESS.ordinal()] = 1;}
      catch (NoSuchFieldError e) {}
      try {elementAttributeMap[ElementAttribute.RELAY.ordinal()] = 2;}
      catch (NoSuchFieldError e) {}
   }

}
