/*
 * Holds only an empty nested ErrorListener interface with no methods.
 */
package com.elbefen.hhgnews.vchat;

public class AudioChatInterface {
	public interface ErrorListener {
	}
}
