package app.util;

import java.util.Comparator;

/**
 * This is a class that could be used to comapre strings taking in account
 * the order, considering small and large letters.
 * 
 */

final class CaseSensitiveOrder implements Comparator<String> {
  @Override
  public int compare(String one, String two) {
    // Case-sensitive comparison
    return one.compareTo(two);
  }
}
