package app.layout.xml;

import app.railway.control.RouteKind;

/**
 * Loader for route options of type {@link RouteKind}.
 */
class OptionLoader extends OptionsHandler<RouteKind> {
   /**
    * Holds the route loader passed at construction.
    */
   final RouteLoader owner;

   /**
    * @param source parser context
    * @param clz enum class
    */
   OptionLoader(RouteLoader owner, LayoutSource source, @SuppressWarnings("rawtypes") Class clz) {
      super(source, clz);
      this.owner = owner;
   }

   /**
    * Each option value is parsed as a constant of the enum class given to the constructor.
    */
   @Override
   protected RouteKind convert(String value) {
      return EnumFlagsParser.parseEnum(getType(), value);
   }
}
