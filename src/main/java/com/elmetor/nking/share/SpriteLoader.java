/*
 * Loads built-in sprite sets from raw resources. loadSprite maps ids 100 to 102 to a pair of
 * frame-text and image resources. parseResource reads the text into a FrameSet, and the image is
 * decoded unscaled into a new SpriteCache. Unlike SpriteCache.load, the bitmap is not stretched to
 * the base width.
 */
package com.elmetor.nking.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmetor.nking.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public final class SpriteLoader {

	private SpriteCache cache;
	private Context context;
	
	public SpriteLoader(Context context){
		this.context = context;
	}
	
	private FrameSet parseResource(int index){

		FrameSet frames = new FrameSet();

		try { 
			ArrayList<String> dataLines = new ArrayList<String>();
			// The raw resource is read line by line into a list, in the same text format that
			// FrameSet.parse expects.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(index)));
			for(String line = reader.readLine(); line != null;)
			{ dataLines.add(line); line = reader.readLine(); }
			
			frames.parse(dataLines.toArray(new String[0]));
			reader.close();
			return frames;
		}
		
		catch (StreamCorruptedException e) { e.printStackTrace(); }
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		// Any I/O failure prints its stack trace and returns null.
		return null;
	}
	
	public final SpriteCache loadSprite(int id){

		// Any id other than 100, 101 or 102 returns null before any resource is opened.
		int objResource = 0;
		int pngResource = 0;
		
		switch(id){

		case 100 :
			objResource = R.raw.d1_obj;
			pngResource = R.raw.d1_png;
			break;

		case 101 :
			objResource = R.raw.d2_obj;
			pngResource = R.raw.d2_png;
			break;

		case 102 :
			objResource = R.raw.d3_obj;
			pngResource = R.raw.d3_png;
			break;

		default:
			return null;
		}
		
		boolean success = false;
		
		// A fresh cache is built on every call, so earlier results handed to callers are not
		// overwritten.
		cache = new SpriteCache();
		FrameSet frames = parseResource(objResource);
		Bitmap bitmap;
		
		if(frames != null){
			bitmap = BitmapFactory.decodeResource(context.getResources(), pngResource);
			if(bitmap != null){
				
				cache.name = frames.name;
				cache.frames = frames.frames;
				cache.frameSize = frames.frameCount;
				if(cache.bitmap != null) cache.bitmap.recycle();
				cache.bitmap = bitmap;
				cache.slot = id;
				success = true;
			}
		}

		// null when reading the frame text or decoding the image fails.
		return success ? cache : null;
	}
}
