/*
 * Two fixed-size image arrays for the title menu, every slot null until set.
 */
package com.game;

import javax.microedition.lcdui.Image;

/** The title menu's images: the button bar pieces and the soft key icons. */
public final class Resources {
   public Image[] frameImages = new Image[5];
   public Image[] iconImages = new Image[27];
}
