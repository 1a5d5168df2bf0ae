package app.util;

import java.util.Comparator;

/**
 * This is a class that could be used to comapre strings taking in account
 * the order, ignoring small and large letters.
 * 
 */

final class CaseInsensitiveOrder implements Comparator<String> {
  @Override
  public int compare(String one, String two) {
    // "a" and "A" compare equal, giving 0.
    return one.compareToIgnoreCase(two);
  }
}
