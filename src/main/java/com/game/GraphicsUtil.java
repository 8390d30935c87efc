/*
 * Collects drawing helpers that use GameState.font: drawText lets Graphics.drawString take the
 * anchors the screens pass, wrapText breaks strings by measured character width, and drawTextBox
 * combines the two in a clipped box. drawNumber draws numbers from a strip of digit images, and
 * extending ImageLoader lets screens call loadImage through this class.
 */
package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Text, number and image drawing shared by every screen. */
public final class GraphicsUtil extends ImageLoader {
   /**
    * Draws text in GameState.font like Graphics.drawString, but also takes anchor 0 (top left)
    * and VCENTER, which centres the line's height on y.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(GameState.font);
      // drawString does not take VCENTER for text, so y is moved up half a line and TOP used
      // instead: with a 16 px font, y 100 becomes 92.
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= GameState.font.getHeight() / 2;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
         anchor |= Graphics.LEFT;
      }
      if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
         anchor |= Graphics.TOP;
      }
      g.drawString(text, x, y, anchor);
   }

   /** Breaks text into lines no wider than width; the letter 'n' also ends a line. */
   public static String[] wrapText(String text, int width) {
      Font font = GameState.font;
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int lineWidth = 0;
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // A line breaks before a char that would overflow only if the line already holds
         // something, so a char wider than width still gets its own line; each 'n' ends the line
         // even when it is empty, so "nn" gives two empty lines.
         if (c == 'n' || lineWidth + font.charWidth(c) > width && line.length() > 0) {
            lines.addElement(line.toString());
            line.setLength(0);
            lineWidth = 0;
         }
         if (c != 'n') {
            line.append(c);
            lineWidth += font.charWidth(c);
         }
      }
      if (line.length() > 0) {
         lines.addElement(line.toString());
      }
      // Empty text gives an empty array.
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Draws value with digit images: digits holds 0 to 9 side by side, each digitWidth x
    * digitHeight. The anchor places the whole number as Graphics.drawImage would.
    */
   public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitWidth, int digitHeight, int anchor) {
      String text = String.valueOf(value);
      int width = text.length() * digitWidth;
      if ((anchor & Graphics.HCENTER) != 0) {
         // The anchor is applied by hand because each digit is drawn TOP | LEFT: value 42 with 13
         // px digits, HCENTER at x 100, starts at x 87.
         x -= width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= digitHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= digitHeight;
      }
      for (int i = 0; i < text.length(); ++i) {
         // Each char's distance from '0' picks its cell, so value must not be negative: '-' would
         // give a negative source x.
         g.drawRegion(digits, (text.charAt(i) - '0') * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x + i * digitWidth, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Draws text wrapped to width inside the box, from line firstLine on; null draws nothing. */
   public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int firstLine) {
      if (text == null) {
         return;
      }
      String[] lines = wrapText(text, width);
      g.setClip(x, y, width, height);
      for (int i = firstLine; i < lines.length; ++i) {
         // Lines before firstLine are skipped so the box can scroll; each line takes the font
         // height plus 2 px.
         drawText(g, lines[i], x, y + (i - firstLine) * (GameState.font.getHeight() + 2), 0);
      }
      // The clip goes back to the full screen, not to whatever it was before the call.
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
   }
}
