/*
 * Plain JUnit check, run from the project root, that the page asset and MainActivity agree on
 * message names.
 */
package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class PageTest {
  /**
   * Collects the first group of every match into a sorted set, so repeats and order do not matter.
   */
  private static Set<String> all(String text, String regex) {
    Set<String> out = new TreeSet<>();
    Matcher m = Pattern.compile(regex).matcher(text);
    while (m.find()) out.add(m.group(1));
    return out;
  }

  @Test public void pageSaysReadyAndPostsExactlyTheActionsMainActivityHandles() throws Exception {
    String page = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), "UTF-8");
    String main = new String(Files.readAllBytes(
        Paths.get("src/main/java/com/nexus/station/MainActivity.java")), "UTF-8");
    assertTrue(page.contains("post('ready');"));
    // Every case "name": label anywhere in MainActivity counts, so the labels must equal the names
    // the page posts, with nothing extra on either side.
    assertEquals(all(main, "case \"(\\w+)\":"), all(page, "post\\('(\\w+)'"));
  }
}
