/*
 * Maps a "name:number" tag to a resource name, for example "x:805" gives 805 - 801 = 4 and returns
 * "phiz4".
 */
package com.ixvelio.kf.utils;

public class EmojiHelper {

	public static String emoji(String emoji){
		// Without a colon indexOf gives -1, so the whole string is parsed, and non-digit text
		// makes parseInt throw.
		String index = emoji.substring(emoji.indexOf(":")+1);
		int sig = Integer.parseInt(index);
		sig -= 801;
		emoji = "phiz" + sig;
		return  emoji;
    }
}
