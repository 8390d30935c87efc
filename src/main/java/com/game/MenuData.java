package com.game;

/** Created by MenuScreen.setMode(6) for the alchemy screen; nothing of it is read. */
public final class MenuData {
}
