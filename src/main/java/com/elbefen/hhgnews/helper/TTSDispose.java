/*
 * Declares an empty helper class with no fields or methods.
 */
package com.elbefen.hhgnews.helper;

public class TTSDispose {

}
