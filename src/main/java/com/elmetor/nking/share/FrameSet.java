/*
 * Parses a frame set from text lines. The header line is "name/frameCount/lineCount", and each
 * following line holds seven base-36 fields that fill one MeshPart. The object's fields are
 * assigned only after every line parses, so a rejected input leaves them unchanged.
 */
package com.elmetor.nking.share;

import java.util.ArrayList;

public final class FrameSet {

	public ArrayList frames;
	public String name;
	public int frameCount;
	
	public final boolean parse(String[]dataLines){
		
		ArrayList<MeshPart> frames = new ArrayList<MeshPart>();
		
		try {
			String[] path = dataLines[0].split("/");
			// The third header field must equal the total line count, header included; for
			// example, "walk/4/3" must be followed by exactly two frame lines.
			if(path.length != 3 || Integer.valueOf(path[2]) != dataLines.length) return false;
			
			for(int idx = 1; idx < dataLines.length; idx++){
				MeshPart frame = new MeshPart();
				// A NumberFormatException thrown inside the line parser is caught below and turned
				// into false.
				if(!parse(dataLines[idx], frame)) return false;
				frames.add(frame);
			}
			this.frameCount = Integer.valueOf(path[1]);
			this.name = path[0];
			this.frames = frames;
		} 
		catch (ArrayIndexOutOfBoundsException e) { return false; } 
		catch (NumberFormatException e) { return false; }
		
		return true;
	}
	
	private boolean parse(String dataLine, MeshPart frame){
		
		String[] fields = dataLine.split("/");
		if(fields.length != 7) return false;
		
		frame.frameIndex = Integer.valueOf(fields[0], 36);
		frame.iconIndex = Integer.valueOf(fields[1], 36);
		// Field 2 holds a float's raw bit pattern in base 36; its sign becomes flipped and its
		// magnitude becomes scale.
		frame.scale = Float.intBitsToFloat(Integer.valueOf(fields[2], 36));
		frame.flipped = frame.scale < 0;
		frame.scale = Math.abs(frame.scale);
		frame.offsetX = Integer.valueOf(fields[3], 36);
		frame.offsetY = Integer.valueOf(fields[4], 36);
		frame.width = Integer.valueOf(fields[5], 36);
		frame.height = Integer.valueOf(fields[6], 36);
		
		return true;
	}
}
