/*
 * Loads a player's sprite sheet from the "nimble" folder on external storage. buildPath maps a
 * player slot to a file prefix, and parseFile reads prefix.obj into a FrameSet. When the file ends
 * with an "=" line, that value must equal deviceId plus the size of prefix.dat. load then decodes
 * prefix.dat, scales it to GameSettings.baseWidth and replaces the held bitmap. The public fields
 * are only overwritten when every step succeeds.
 */
package com.elmetor.nking.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.elmetor.nking.game.GameSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public final class SpriteCache {

	/**
	 * Stays -1 until a load succeeds, then holds the player number that was loaded.
	 */
	public int slot = -1;
	public Bitmap bitmap = null;
	
	public String name = "";
	
	public int frameSize;
	
	public ArrayList frames = new ArrayList();
	
	//------------------------------------------------------------
	
	private static FrameSet parseFile(String filepath){

		FrameSet frames = new FrameSet();
		
		try { 
			FileInputStream fis = new FileInputStream(new StringBuilder(String.valueOf(filepath)).append(".obj").toString());
			ArrayList<String> dataLines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			try {
				for(String line = reader.readLine(); line != null;){
					dataLines.add(line);
					line = reader.readLine(); 
				}
			}
			finally { reader.close(); }
			
			// An empty file is rejected before the last line is read.
			if(dataLines.isEmpty()) return null;
	    	String lastLine = dataLines.get(dataLines.size() - 1);
	    	// The "=" line is optional; when present it is removed before FrameSet parsing,
	    	// because the header's line count excludes it.
	    	if(lastLine.startsWith("=")){
	    		
	    		long packedSize;
	    		
				try{
					packedSize = Long.valueOf(lastLine.substring(1));
				}
				catch(NumberFormatException e){ return null; }
				
				// the trailing line must hold the device id plus the size of the .dat file
	    		long mockSize = GameSettings.deviceId + new File(new StringBuilder(String.valueOf(filepath)).append(".dat").toString()).length();
	    		// For example, deviceId 1000 and a 5000-byte .dat file require "=6000"; paths
	    		// containing "challenger" skip this comparison.
	    		if(packedSize != mockSize && !filepath.contains("challenger")) return null;
	    		else dataLines.remove(dataLines.size() - 1);
	    	}
			
			if(!frames.parse(dataLines.toArray(new String[0]))) return null;
			return frames;
		}
		
		catch (StreamCorruptedException e) {  }
		catch (FileNotFoundException e) {  }
		catch (IOException e) { }
		// Any read failure yields null, the same result as a bad format.
		return null;
	}
		
	public static String buildPath(int player){
		
		File temp = new File(Environment.getExternalStorageDirectory() + "/nimble");
		// The folder is created on first use.
		if(!temp.exists()) temp.mkdir();
		
		String prefix = "";
		// Only slots -1 to 3 have a prefix; any other value returns null, and load then returns
		// false.
		switch(player){
		
		case -1: prefix = "download"; break;
		case  0: prefix = "challenger"; break;
		case  1: prefix = "player1"; break;
		case  2: prefix = "player2"; break;
		case  3: prefix = "player3"; break;
		default: return null;
		}
		
		return new StringBuilder(String.valueOf(temp)).append("/").append(prefix).toString(); 
	}

	public final boolean load(int player){
				
		// Each early return leaves the previously loaded name, frames and bitmap in place.
		String datapath = buildPath(player);
		if(datapath == null) return false;
		
		FrameSet frames = parseFile(datapath);
		if(frames == null) return false;
		
		Bitmap bitmap = BitmapFactory.decodeFile(datapath + ".dat");
		if(bitmap == null) return false;
		
		this.name = frames.name;
		this.frames = frames.frames;
		this.frameSize = frames.frameCount;
		
		// rescale the loaded sheet to the base width
		if(this.bitmap != null) this.bitmap.recycle();
		// For example, baseWidth 480 and a sheet 240 wide give a stretch of 2 on both axes.
		float stretch = (float)GameSettings.baseWidth / (float)bitmap.getWidth();
		Matrix matrix = new Matrix(); matrix.setScale(stretch, stretch);
		this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can return the source itself when no scaling is needed, so the source is
		// recycled only when a new bitmap was made.
		if(this.bitmap != bitmap) bitmap.recycle();
		this.slot = player;
		return true;
	}
	
}
