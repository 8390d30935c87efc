/*
 * A single instance, made on first use, that forwards width and height queries to GameState.font,
 * so measurements always follow the font set at the time of the call.
 */
package com.game;

/** Measures text in GameState.font, the font every screen draws with. */
public final class TextMeasure {
   private static TextMeasure instance;

   public static TextMeasure getInstance() {
      if (instance == null) {
         instance = new TextMeasure();
      }
      return instance;
   }

   public final int stringWidth(String text) {
      return GameState.font.stringWidth(text);
   }

   public final int getHeight() {
      return GameState.font.getHeight();
   }
}
