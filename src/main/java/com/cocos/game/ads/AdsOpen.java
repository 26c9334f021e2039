/*
 * Declares an empty public class with no fields or methods.
 */
package com.cocos.game.ads;

public class AdsOpen {
}
