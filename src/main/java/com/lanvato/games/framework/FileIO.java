package com.lanvato.games.framework;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game's own stored files; a file that is not there gives an IOException.
 */
public interface FileIO {
	/**
	 * The caller owns the returned stream and closes it.
	 */
	public FileInputStream readFile(String fileName) throws IOException;

	public FileOutputStream writeFile(String fileName) throws IOException;
}
