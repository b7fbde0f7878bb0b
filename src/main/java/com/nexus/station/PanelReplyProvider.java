/*
 * Where a floating panel's reply comes from. Demo answers offline: its reply is worked out from
 * the seat and the matter alone, so a demo turn or lineup runs with no network and no account.
 */
package com.nexus.station;

interface PanelReplyProvider {
  String reply(int seat, String matter);

  final class Demo implements PanelReplyProvider {
    private static final String[] ANGLES = {
        "First step: ", "Main risk: ", "Cheapest test: ", "Decision: "};

    @Override public String reply(int seat, String matter) {
      String topic = matter == null ? "" : matter.trim().replaceAll("\\s+", " ");
      if (topic.isEmpty()) return "(demo) Say or type a matter first.";
      int words = topic.split(" ").length;
      String angle = ANGLES[Math.floorMod(seat, ANGLES.length)];
      return "(demo) " + angle + "on \"" + topic + "\" (" + words
          + (words == 1 ? " word" : " words") + "), seat " + (seat + 1) + " would "
          + (seat % 2 == 0 ? "start small and check the result." : "list what could go wrong.");
    }
  }
}
