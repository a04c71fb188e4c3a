/*
 * Converts an int code to a char through a replaceable static CharMap.
 */
package game;

public final class CharLookup {
   public static CharMap mapper = new KeyCharMap();

   public static char charFor(int code) {
      return mapper.map(code);
   }
}
