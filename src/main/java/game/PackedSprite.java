/*
 * Decodes a packed sprite sheet from a byte array and draws its cells, frames and timed animations
 * through DirectGraphics in 4444 ARGB. Cells are run-length palette indices, and each layer has
 * its own palette, so setLayer or replaceColor recolor the same cells. A cell is unpacked into the
 * shared pixelBuffer on first draw and its offset cached per layer and cell. computeFrame picks an
 * animation step from elapsed ticks, and drawAnimated draws that step's frame.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class PackedSprite {
	public int bufferSize;
	private int currentFrame;

	
    public short[] pixelBuffer = null;

    public short[] pixelData;

    private short[] drawBuffer;

    public boolean hidden = false;

    public byte[] rawPixels = null;

    public byte layerCount;

    public byte currentLayer = 0;

    public int cellCount;

    public byte[] cellSizes;

    // ANIM command data structures
    public short[] cellOffsets;        // length = num frames + 1
    public byte[] commandData;         // length = (num commands) * 3

    public short frameTotal;

    public short[] frameOffsets;
    public byte[] frameData;           // 3 bytes per animation step: frame, duration, flip
    public int[] frameDurations;       // total duration of each animation

    public byte[] colorIndices;

    /**
     * Unpacked start offset in pixelBuffer for each layer and cell, at index cellCount * layer +
     * cell; -1 means not yet unpacked.
     */
    public int[] cacheSlots;

    public int bufferUsed;

    public int depthBits;

    public int pixelsPerCell;

    public int indexMask;

    public int rowsPerCell;

    public byte indexShift;

    /**
     * Start of each cell's bytes in colorIndices; the extra last entry holds the total, so cell c
     * spans rowOffsets[c] to rowOffsets[c + 1].
     */
    public int[] rowOffsets;

    public int lastFrameIndex;

    public boolean finished;
    
    public PackedSprite(byte[] rawData, int bufferSize) {
        this(rawData, null, false, bufferSize);
    }

    /**
     * Returns the first position of key, or -1; used to map a source layer to its slot in the
     * requested list.
     */
    private static int indexOf(int[] values, int key) {
    	int i = 0;
        while (i < values.length) {
            if (values[i] == key) {
            	return i;
            }
            ++i;
        }
        
        return -1;
    }

    /**
     * Parses big-endian data in order: header, cell sizes, palette settings, palettes, color index
     * runs, frame commands, then animation steps. When layers is given, only those source layers
     * are kept, in list order, and size is a lower bound for pixelBuffer.
     */
    public PackedSprite(byte[] rawData, int[] layers, boolean keepRawPixels, int size) {
        int pos = 0;
        int largestCell = 0;
        int pixelCount = 0;

        // skip the header byte, and one more when the first byte is 1
        pos++;
        if (rawData[0] == 1) {
        	pos++;
        }
        
        short cellCount = readShort(rawData, pos);
        pos += 2;
        this.cellSizes = new byte[cellCount << 1];

        for (int i = 0; i < cellCount; ++i) {
            this.cellSizes[i << 1] = rawData[pos++];
            this.cellSizes[(i << 1) + 1] = rawData[pos++];
            pixelCount = (0xFF & this.cellSizes[i << 1]) * (0xFF & this.cellSizes[(i << 1) + 1]);
            largestCell = pixelCount > largestCell ? pixelCount : largestCell;
        }

        this.cellCount = cellCount;
        byte layerCount = rawData[pos++];
        this.rowsPerCell = 0xFF & rawData[pos++];
        this.depthBits = 0xFF & rawData[pos++];
        // Equals 2 to the power depthBits, the longest run one index byte can encode; for
        // depthBits 2 this is 4.
        this.pixelsPerCell = this.depthBits == 0 ? 1 : 2 << this.depthBits - 1;
        this.layerCount = layers != null ?  (byte) layers.length : layerCount;
        // Each palette entry is stored pixelsPerCell times in a row, so one arraycopy of up to
        // that many entries yields a run of a single color.
        this.pixelData = new short[this.layerCount * this.rowsPerCell * this.pixelsPerCell];
        int colorOffset = pos;
        int layerIndex = 0;

        // layer selection
        if(layers != null) {
        	// Walks every source layer in the stream; a layer found at position k of layers fills
        	// palette slot k, others are skipped by their rowsPerCell shorts. With layers {2, 0},
        	// source 2 fills slot 0, source 0 fills slot 1, and source 1 is skipped.
        	for(int i = 0; i < layerCount; i++) {
        		if((layerIndex = indexOf(layers, i)) != -1) {
		        	for(int j = 0; j < this.rowsPerCell; j++) {
		                short pixel = readShort(rawData, pos);
		                pos += 2;
		                for(int p = 0; p < this.pixelsPerCell; p++) {
		                	this.pixelData[layerIndex * this.pixelsPerCell * this.rowsPerCell + j * this.pixelsPerCell + p] = pixel;
		                }   
		            }
        		}
        		else {
        			pos+= this.rowsPerCell << 1;
        		}
        	}

        }
        else {
	        for(int i = 0; i < this.layerCount; i++) {
	        	for(int j = 0; j < this.rowsPerCell; j++) {
	                short pixel = readShort(rawData, pos);
	                pos += 2;
	                for(int p = 0; p < this.pixelsPerCell; p++) {
	                	this.pixelData[layerIndex * this.pixelsPerCell * this.rowsPerCell + j * this.pixelsPerCell + p] = pixel;
	                }   
	            }
	        	++layerIndex;
	        }
        }
        
        if(keepRawPixels){
            // Keeps every source palette unfiltered, sized by the stream's layer count rather than
            // the selected one.
            this.rawPixels = new byte[layerCount * (this.rowsPerCell << 1)];
            System.arraycopy(rawData,colorOffset,this.rawPixels,0,layerCount * (this.rowsPerCell<<1));
        }

        this.cacheSlots = new int[cellCount * this.layerCount];
        this.clearCache();
        pixelCount = readInt(rawData, pos);
        pos += 4;
        this.rowOffsets = new int[cellCount + 1];

        for (int i = 0; i < cellCount; ++i) {
            this.rowOffsets[i] = readInt(rawData, pos);
            pos += 4;
        }

        this.rowOffsets[cellCount] = pixelCount;
        this.colorIndices = new byte[pixelCount];
        for (int i = 0; i < pixelCount; ++i) {
            this.colorIndices[i] = rawData[pos++];
        }

        // With depthBits 2, indexShift is 6 and indexMask is 0x3F, so the byte 0xC5 means palette
        // entry 5 with a run of 4 pixels.
        this.indexShift = (byte)(8 - this.depthBits);
        this.indexMask = 0xFF >>> this.depthBits;

        // frames & cells
        short frameCount = readShort(rawData, pos);
        pos += 2;
        this.cellOffsets = new short[frameCount + 1];
        this.cellOffsets[0] = 0;
        
        int i;
        for (i = 0; i < frameCount; ++i) {
            // Each stored value is scaled to bytes and used as an end bound, so the stream holds
            // running command totals; each command is three bytes: cell, x offset, y offset.
            this.cellOffsets[i + 1] = (short)(readShort(rawData, pos) * 3);
            pos += 2;
        }

        this.commandData = new byte[this.cellOffsets[i]];
        System.arraycopy(rawData, pos, this.commandData, 0, this.commandData.length);
    	pos += this.commandData.length;
    	this.frameTotal = readShort(rawData, pos);
        pos += 2;
        this.frameOffsets = new short[this.frameTotal + 1];
        this.frameOffsets[0] = 0;

        for (i = 0; i < this.frameTotal; ++i) {
            this.frameOffsets[i + 1] = (short) (readShort(rawData, pos) * 3);
            pos += 2;
        }

        this.frameData = new byte[this.frameOffsets[i]];
        System.arraycopy(rawData, pos, this.frameData, 0, this.frameData.length);  
        this.frameDurations = new int[this.frameOffsets.length - 1];

        // Sums the duration byte of every step to get each animation's length in computeFrame's
        // units; steps lasting 5, 5 and 5 total 15.
        for (i = 0; i < this.frameDurations.length; ++i) {
            this.frameDurations[i] = 0;
            int commandCount = (this.frameOffsets[i + 1] - this.frameOffsets[i]) / 3;

            for (int j = 0; j < commandCount; ++j) {
                this.frameDurations[i] += 0xFF & this.frameData[this.frameOffsets[i] + j * 3 + 1];
            }
        }
        
        // The buffer is never smaller than the largest cell, so clearing the cache always leaves
        // room for the cell being drawn.
        this.bufferSize = largestCell > size ? largestCell : size;
        pixelBuffer = new short[this.bufferSize];
    }

       private void clearCache() {
        int length = this.cacheSlots.length;

        for (int i = 0; i < length; ++i) {
            this.cacheSlots[i] = -1;
        }

        this.bufferUsed = 0;
    }
       
       public final void setLayer(int layer) {
       	if(layer >= layerCount){
       		return;
       	}

       	this.currentLayer = (byte)layer;
       	}
    
       /**
        * Recolors one layer's palette: only the first copy of each entry is compared, then all
        * pixelsPerCell copies are overwritten. Both colors are 0xAARRGGBB reduced to 4444 first,
        * and cells already unpacked keep their cached pixels until the cache is cleared.
        */
       public final void replaceColor( int layer, int inColor, int outColor) {
    	   
    	   int i;
    	   short destColor = packColor(outColor);
    	   short refColor = packColor(inColor);
    	   for(int y = 0; y < rowsPerCell; y++) {

                if(pixelData[layer * rowsPerCell* pixelsPerCell + y * pixelsPerCell] == refColor) {
                	for(i = 0; i < pixelsPerCell; i++) {
                		pixelData[layer * rowsPerCell* pixelsPerCell + y * pixelsPerCell + i] = destColor;
                	}
                }
            }
    	   
       }
    

       public final void drawLayer(Graphics g, int x, int y, int frame, byte flip) {
           g.setClip(x, y, 20, 20);
           // A flip of 2 is drawn the same as 1, a horizontal mirror.
           if(flip==2){
               flip=1;
               }
           drawCell(g, frame, x, y, flip);
       }
       
       
       private void drawCell(Graphics g, int cell, int x, int y, byte flip) {
           int width = this.cellSizes[cell << 1] & 0xFF;
           int height = this.cellSizes[(cell << 1) + 1] & 0xFF;
           int pixelCount = 0;
           int bufferOffset = this.cacheSlots[this.cellCount * currentLayer + cell];

           // unpack the cell into the shared buffer on first use
           if (bufferOffset == -1) {
               // Places the new cell at the next multiple of its width past the used area: with
               // bufferUsed 50 and width 16, (49 / 16 + 1) * 16 gives 64.
               pixelCount = this.bufferUsed == 0 ? this.bufferUsed : ((this.bufferUsed - 1) / width + 1) * width;
               // If the cell would run past the buffer end, every cached cell of every layer is
               // dropped and this one is unpacked at 0.
               if (this.bufferSize - (pixelCount + width * height) < 0) {
                   this.clearCache();
                   pixelCount = 0;
               }

               this.cacheSlots[this.cellCount * currentLayer + cell] = pixelCount;
               bufferOffset = pixelCount;

               // Each index byte expands to runLength copies of one color, taken from that color's
               // repeated block in the current layer's palette.
               for (int i = this.rowOffsets[cell]; i < this.rowOffsets[cell + 1]; ++i) {
                   int paletteIndex = this.indexMask & this.colorIndices[i];
                   int runLength = ((0xFF & this.colorIndices[i]) >>> this.indexShift) + 1;
                   System.arraycopy(this.pixelData, this.currentLayer * this.pixelsPerCell * this.rowsPerCell + paletteIndex * this.pixelsPerCell, this.pixelBuffer, pixelCount, runLength);
                   pixelCount += runLength;
               }

               this.bufferUsed = pixelCount;
           }

           this.drawBuffer = this.pixelBuffer;
           int transform = 0;
           if (flip == 1) {
               transform = DirectGraphics.FLIP_HORIZONTAL;
           }

           DirectUtils.getDirectGraphics(g).drawPixels(this.drawBuffer, true, bufferOffset, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
       }

      private static short readShort(byte[] data, int pos) {
           return (short)((0xFF & data[pos]) << 8 | 0xFF & data[pos + 1]);
       }

      private static int readInt(byte[] data, int pos) {
           return (0xFF & data[pos]) << 24 | (0xFF & data[pos + 1]) << 16 | (0xFF & data[pos + 2]) << 8 | 0xFF & data[pos + 3];
       }

      private static short packColor(int color) {
           // Keeps the top four bits of each ARGB byte: 0xFF80C010 becomes 0xF8C1.
           return (short)((0xF & color >> 28) << 12 | (0xF & color >> 20) << 8 | (0xF & color >> 12) << 4 | (0xF & color >> 4));
       }

       private int cellWidth(int cell) {
           return this.cellSizes[cell << 1] & 0xFF;
       }

       private int cellHeight(int cell) {
           return this.cellSizes[(cell << 1) + 1] & 0xFF;
       }  
       
       
       /**
        * Horizontal span of a frame's cells using each command's signed x offset: widths 10 at
        * offset -4 and 6 at offset 8 give 14 - (-4) = 18.
        */
       public final int frameWidth(int frame) {
           if (frame < 0) {
               return 0;
           }

           int min = Integer.MAX_VALUE;
           int max = Integer.MIN_VALUE;

           for (int i = this.cellOffsets[frame]; i < this.cellOffsets[frame + 1]; i += 3) {
               byte offsetX = this.commandData[i + 1];
               int width = this.cellWidth(0xFF & this.commandData[i]);
               min = Math.min(min, offsetX);
               max = Math.max(max, offsetX + width);
           }

           return max - min;
       }

       public final int frameHeight(int frame) {
           if (frame < 0) {
               return 0;
           }

           int min = Integer.MAX_VALUE;
           int max = Integer.MIN_VALUE;

           for (int i = this.cellOffsets[frame]; i < this.cellOffsets[frame + 1]; i += 3) {
               byte offsetY = this.commandData[i + 2];
               int height = this.cellHeight(0xFF & this.commandData[i]);
               min = Math.min(min, offsetY);
               max = Math.max(max, offsetY + height);
           }

           return max - min;
       }

       public final void drawIfVisible(Graphics g, int idx, int x, int y, byte flip) {
           if (!this.hidden) {
               drawCell(g, idx, x, y, flip);
           }

       }

       public final void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
     
           // Set before the range check, so getCurrentCell reports the requested frame even when
           // nothing is drawn.
           this.currentFrame=frame;
           
           if (frame >= this.cellOffsets.length) {
        	   return;
           }
           else {
               for (int i = this.cellOffsets[frame]; i < this.cellOffsets[frame + 1]; i += 3) {
                   int cell = 0xFF & this.commandData[i];
                   if (flip == 1) {
                       // Mirrors around x: the cell's right edge lands at x - offset, so its left
                       // edge is x - offset - width.
                       this.drawIfVisible(g, cell, x - this.commandData[i + 1] - this.cellWidth(cell), y + this.commandData[i + 2], flip);
                   } else {
                       this.drawIfVisible(g, cell, x + this.commandData[i + 1], y + this.commandData[i + 2], flip);
                   }
               }
           }
       }

       /**
        * Draws the step of animation frame that ticks selects and returns that step's index, or -1
        * once a non-looping animation has ended.
        */
       public final int drawAnimated(Graphics g, int frame, long ticks, int x, int y, byte flip, boolean loop) {
           int offset = computeFrame(frame, ticks, loop);
           byte stepFlip = this.frameData[offset + 2];
           // XOR combines the step's own flip with the caller's: 1 and 1 cancel to an unflipped
           // draw.
           byte combinedFlip = (byte)(flip ^ stepFlip);
           frame = this.frameData[offset] & 0xFF;
           this.drawFrame(g, frame, x, y, combinedFlip);
           this.currentFrame=this.frameData[offset] & 0xFF;
            if (this.finished) {
               return -1;
           } else {
           return this.lastFrameIndex;
           }
       }
 
       
       public final int getFrameCell(int offset, int frame) {
           int index = frameOffsets[frame] + offset * 3;
           return frameData[index] & 0xFF;
       }
       
       public final int getCurrentCell() {
           if(currentFrame < 0){
              return 0;
             }
          else{
          return currentFrame;
          }
    }
       
       public final void drawAnimation(Graphics g, int animation, long ticks, int x, int y, boolean loop) {
           this.drawAnimated(g, animation, ticks, x, y, (byte)0, loop);
       }

       /**
        * Divides ticks by 10, wraps or clamps them, then walks the steps summing durations.
        * Looping with durations 5, 5, 5 and ticks 120 gives 12; the sums 5 and 10 are below 12, so
        * i becomes 2, and the sum 15 ends the walk. A sum equal to the target stays in the earlier
        * step. Returns the step's byte offset in frameData.
        */
       public final int computeFrame(int animation, long ticks, boolean loop) {
           this.finished = false;
           ticks /= 10L;
           if (loop) {
               ticks %= this.frameDurations[animation];
           } else if (ticks >= this.frameDurations[animation]) {
               this.finished = true;
               ticks = this.frameDurations[animation];
           }

           int elapsed = 0;

           int i = 0;
           while (elapsed < ticks) {
               if ((elapsed += 0xFF & this.frameData[this.frameOffsets[animation] + i * 3 + 1]) < ticks) {
                   ++i;
               }
           }

           this.lastFrameIndex = i;
           return this.frameOffsets[animation] + i * 3;
       }
}
