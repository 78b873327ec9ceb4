/*
 * Opens the app's private files by name through the Context. Reads go through openFileInput, and
 * writes go through openFileOutput in MODE_PRIVATE, which replaces an existing file's contents.
 */
package com.lanvato.games.framework.basic;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanvato.games.framework.FileIO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's private files; pictures from the assets are loaded through Graphics.
 */
public class AndroidFileIO implements FileIO {
	final Context context;

	/**
	 * The AssetManager is accepted but not kept; only the Context is stored.
	 */
	public AndroidFileIO(AssetManager assets, Context context) {
		this.context = context;
	}

	public FileInputStream readFile(String fileName) throws IOException {
		return context.openFileInput(fileName);
	}

	public FileOutputStream writeFile(String fileName) throws IOException {
		return context.openFileOutput(fileName, Context.MODE_PRIVATE);
	}
}
