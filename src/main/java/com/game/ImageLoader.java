/*
 * Wraps Image.createImage so that a missing or unreadable image comes back as null with a printed
 * trace instead of an IOException.
 */
package com.game;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/** Loads the game's images from the classpath. */
public class ImageLoader {
   /** Returns the image at path, or null, after printing why, when it cannot be read. */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
