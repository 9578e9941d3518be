/*
 * Turns text, barcodes and bitmaps into printer command bytes and delivers them through a
 * PrinterPort. Each print call does one of four things with its bytes: it sends them at once; it
 * appends them to bufferedData while buffering is on (manageBuffer 11 starts buffering, 12 sends
 * the joined bytes); it adds a page block to outputBuffers while jobMode is 1 (setJobMode and
 * flushPending handle these); or, when the mode is 257 or 258, it queues a map in pendingPages.
 * Immediate sends go through sendCommand, which may dump the bytes to a file and picks a timeout
 * from waitBase plus the estimated elapsedMillis. sendCommand calls writeAndWait, which appends a
 * reply request and waits for its marker; writeAndWait calls sendData, which writes in chunks of
 * up to 3072 bytes and checks printer status between them. transact, waitReady and readCapacity
 * exchange a request and a reply under the port's ioLock, and storeBitmap uses them to keep
 * numbered images on the printer.
 */
package printer.driver;

import android.graphics.Bitmap;

import common.BaseConnection;

import app.diagnostics.FileLogger;

import app.printer.EscPosCommands;

import errors.PrinterException;

import port.PortException;

import port.PrinterPort;

import graphics.RasterImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every port access casts the inherited port field to PrinterPort, so a subclass must connect it
 * to a PrinterPort before any send or read.
 */
public abstract class EscPosPrinter extends BaseConnection {
   public static final byte[][] BUFFERS;
   public int columnCount;
   public int width;
   /**
    * Must be true for printBarcode to accept any request.
    */
   public boolean canPrint;
   public boolean scalable;
   /**
    * Only bit value 2 is read here: formFeed works when it is set and throws otherwise.
    */
   public int statusFlags;
   public boolean fixedWidth;
   public int pageLength;
   public int resolution;
   public int sidePadding;
   public String fontName;
   public int lineSpacing;
   public int recLineSpacing;
   public int marginLeft;
   /**
    * In printBarcode, values 1 and 259 print the barcode inline; other values wrap it in a page
    * block whose direction byte comes from 257 or 258.
    */
   public int pageRotation;
   /**
    * While false, setJobMode rejects every request.
    */
   public boolean ready;
   /**
    * Upper limits for setArea, as two values in caller units. reset fills them from marginLeft and
    * a scaled width.
    */
   public int[] maxArea;
   public int firstOffset;
   /**
    * x, y, width and height of the page area in caller units, stored by setArea and converted to
    * dots whenever printText or printBarcode builds a page block.
    */
   public int[] areaBounds;
   /**
    * Page direction 1 to 4, written into every page block as a three-byte command ending in 0 to
    * 3. It also decides whether the line length comes from the area's width or its height.
    */
   public int alignment;
   /**
    * setArea and setJobMode do their work only when this is 2, which reset sets.
    */
   public int areaMode;
   /**
    * Feed before the first content of a page block, in caller units, emitted in steps of at most
    * 255 dots.
    */
   public int leadingFeed;
   public FileLogger dumpLogger;
   /**
    * Maps holding PrintData and RecLineSpacing entries, queued instead of printing when the active
    * mode is 257 or 258.
    */
   public ArrayList pendingPages;
   /**
    * 1 while page blocks are collected into outputBuffers; setJobMode and clearState set 3 after
    * discarding them.
    */
   public int jobMode;
   public Vector outputBuffers;
   public boolean initialized;
   public String charset;
   /**
    * Base reply timeout in milliseconds; sendCommand adds elapsedMillis to it unless fixedWait is
    * set.
    */
   public long waitBase;
   public int printMode;
   /**
    * Estimated print time in milliseconds of the data about to be sent. It is summed while
    * buffering and reset after a buffered or paged flush, so the timeout grows with the amount of
    * queued work.
    */
   public long elapsedMillis;
   public int rotation;
   /**
    * When nonzero, used as the whole send timeout in place of waitBase plus elapsedMillis.
    */
   public long fixedWait;
   /**
    * 259 makes the image encoders turn the bits around and swap the left and right alignment
    * codes; 257 and 258 send images to pendingPages instead.
    */
   public int lastMode;
   /**
    * Chooses between the two outputs of encodeGraphic; printBitmap sets it from the image type and
    * storeBitmap clears it in storage mode 2.
    */
   public boolean doubleDensity;
   public int fontIndex;
   /**
    * Comma-separated one-character tokens. A symbology number is supported when one token's single
    * char has that numeric value.
    */
   public String symbologies;
   public PrinterState settings;
   public EscPosCommands commands;
   public Vector bufferedData;
   /**
    * When true, print methods append their bytes to bufferedData and add their estimated time to
    * elapsedMillis instead of sending.
    */
   public boolean buffering;
   public boolean started;
   /**
    * How storeBitmap keeps numbered images. 0 keeps them only in settings.bitmaps; 1 resends every
    * stored image up to the number in one command; 2 sends one keyed image and checks the
    * printer's free space first.
    */
   public int storageMode;
   public int maxBytes;
   /**
    * When 0, the per-image lengths summed in storage mode 1 are rounded up to 1024 bytes for every
    * started 1020 bytes.
    */
   public int compression;
   public int rasterMode;
   public String spacingList;
   public String heightList;
   public String widthList;
   public String fontFamilies;
   public int qrLevel;
   /**
    * Selects the fixed reply marker in writeAndWait and keeps waiting for it even when the port is
    * in statusMode.
    */
   public boolean sendWithPrefix;
   public boolean extended;
   public boolean bitmapSupported;
   public boolean grayscale;
   /**
    * Reply marker bytes that writeAndWait waits for when sendWithPrefix is false.
    */
   public String terminator;

   static {
      BUFFERS = new byte[3][16];
   }

   /**
    * Returns a new array holding the bytes in reverse order, with the bit order of each byte
    * mirrored, so the whole bit string is reversed. For rows of packed 1-bit pixels this turns the
    * image by 180 degrees. Example: {0x03, 0x00} becomes {0x00, 0xC0}. An empty array gives an
    * empty result.
    */
   public static byte[] reverseBits(byte[] data) {
      int length = data.length;
      int last = length - 1;
      byte[] result = new byte[length];

      for(int index = 0; index < length; ++index) {
         // Reading from the end while writing from the start reverses the byte order in the same
         // pass that mirrors the bits.
         byte value = data[last - index];
         byte reversed;
         // The top bit becomes the lowest, and this first test assigns rather than ORs, so the
         // value starts clean for the later ORs.
         if ((value & 0x80) != 0) {
            reversed = 1;
         } else {
            reversed = 0;
         }

         if ((value & 0x40) != 0) {
            reversed |= 2;
         }

         if ((value & 0x20) != 0) {
            reversed |= 4;
         }

         if ((value & 0x10) != 0) {
            reversed |= 8;
         }

         if ((value & 8) != 0) {
            reversed |= 0x10;
         }

         if ((value & 4) != 0) {
            reversed |= 0x20;
         }

         if ((value & 2) != 0) {
            reversed |= 0x40;
         }

         if ((value & 1) != 0) {
            reversed |= 0x80;
         }

         result[index] = reversed;
      }

      return result;
   }

   // Shifts each row of packed 1-bit pixels right so that an image of the given width ends at the row boundary.
   public static byte[] shiftBits(byte[] data, int width, int stride) {
      // shift is the number of padding bits in a row, split into whole bytes and leftover bits.
      // Example: stride 3 (24 bits) and width 19 give shift 5, so bitShift is 5 and byteShift is
      // 0.
      int shift = (stride << 3) - width;
      int bitShift = shift % 8;
      int byteShift = shift / 8;
      int length = data.length;
      byte[] result = new byte[length];
      int lowMask;
      // lowMask keeps the low bitShift bits of the previous byte, the ones that spill into the
      // next byte. For bitShift 5 it is 31, and highMask becomes 224.
      switch(bitShift) {
      case 1:
         lowMask = 1;
         break;
      case 2:
         lowMask = 3;
         break;
      case 3:
         lowMask = 7;
         break;
      case 4:
         lowMask = 15;
         break;
      case 5:
         lowMask = 31;
         break;
      case 6:
         lowMask = 63;
         break;
      case 7:
         lowMask = 127;
         break;
      default:
         lowMask = 0;
      }

      // With bitShift 0 (width a multiple of 8), lowMask is 0 and highMask is 255, so rows move by
      // whole bytes only.
      int highMask = 255 - lowMask;
      int position = 0;

      // Only complete rows are processed; when data.length is not a multiple of stride, the bytes
      // past the last full row stay zero in the result.
      for(int row = 0; row < length / stride; ++row) {
         for(int column = 0; column < stride; ++column) {
            // The first byteShift bytes of each row become zero padding; the pixel bytes move
            // right by that many bytes.
            if (column < byteShift) {
               result[position] = 0;
            } else {
               int offset = column - byteShift;
               byte current = offset >= 0 ? data[position - byteShift] : (byte)0;
               // At the first shifted column offset drops to -1, so no bits are carried in from
               // the previous row's last byte.
               byte previous = --offset >= 0 ? data[position - byteShift - 1] : (byte)0;
               // The previous byte's low bits go to the top of the result and the current byte's
               // high bits move down. With bitShift 5: (previous & 31) << 3 | (current & 224) >>
               // 5.
               result[position] = (byte)((previous & lowMask) << 8 - bitShift | (current & highMask) >> bitShift);
            }

            ++position;
         }
      }

      return result;
   }

   /**
    * Accepts "x,y,width,height" in caller units and stores it in areaBounds when areaMode is 2.
    * Values past the fourth are ignored. Fewer than four values, or any failed range check, ends
    * in the 106 exception below. A non-numeric part throws NumberFormatException from parseInt.
    */
   public final void setArea(String area) throws PrinterException {
      int[] values = new int[4];
      if (this.areaMode == 2) {
         String[] parts = area.split(",");
         int count = 0;

         for(int index = 0; index < parts.length; ++index) {
            values[count] = Integer.parseInt(parts[index]);
            if (++count >= 4) {
               break;
            }
         }

         if (count == 4) {
            int x = values[0];
            int y = values[1];
            // Both the origin and the far corner must lie within 0..maxArea on each axis. Example:
            // maxArea {576, 800} accepts "10,20,500,700" (right 510, bottom 720) and rejects
            // "100,0,500,10" (right 600).
            boolean originInside = x >= 0 && this.maxArea[0] >= x && y >= 0 && this.maxArea[1] >= y;
            int areaWidth = values[2];
            int right = x + areaWidth;
            int areaHeight = values[3];
            int bottom = y + areaHeight;
            if (right >= 0 && this.maxArea[0] >= right && bottom >= 0 && this.maxArea[1] >= bottom && originInside) {
               this.areaBounds[0] = x;
               this.areaBounds[1] = y;
               this.areaBounds[2] = areaWidth;
               this.areaBounds[3] = areaHeight;
               new StringBuilder(String.valueOf(x));
               return;
            }
         }
      }

      throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
   }

   /**
    * Writes data to the port in chunks, checking printer status as it goes. Before writing it
    * empties the port's input, so the status parsing below sees only replies produced during this
    * transfer. Passing null does only the emptying.
    */
   public final void sendData(byte[] data) throws PortException {
      int[] status = new int[2];
      ((PrinterPort)this.port).readBuffer = new ByteWriter();
      ((PrinterPort)this.port).readCount = 0;
      byte[] discard = new byte[256];

      // Keeps reading up to 256 bytes at a time into a throwaway buffer until readAvailable
      // reports nothing left.
      for(int read = 256; read > 0; read = ((PrinterPort)this.port).readAvailable(discard, read)) {
      }

      if (data != null) {
         int remaining = data.length;
         int offset = 0;
         boolean continued = false;
         int sentSinceCheck = 0;

         // Each chunk is at most 3072 bytes and is preceded by a 30 ms pause. Example: 7000 bytes
         // go out as 3072, 3072 and 856; status is checked after the first two chunks but not
         // after the last.
         while(remaining > 0) {
            try {
               Thread.sleep(30L);
            } catch (Exception e) {
               e.printStackTrace();
            }

            int chunkSize;
            if (remaining >= 3072) {
               chunkSize = 3072;
            } else {
               chunkSize = remaining;
            }

            try {
               byte[] chunk = new byte[chunkSize];
               System.arraycopy(data, offset, chunk, 0, chunkSize);
               PrinterPort printerPort = (PrinterPort)this.port;

               try {
                  // pendingWrite is false for the first chunk and true for every later one. The
                  // finally block clears it so the flag never outlives the write.
                  printerPort.pendingWrite = continued;
                  printerPort.write(chunk);
               } finally {
                  printerPort.pendingWrite = false;
               }

               sentSinceCheck += chunkSize;
               continued = true;
               // check the printer status after every 3072 bytes sent
               if (3072 <= sentSinceCheck) {
                  byte[] response = new byte[256];
                  int read = ((PrinterPort)this.port).readAvailable(response, 256);

                  for(int index = 0; index < read; ++index) {
                     ((PrinterPort)this.port).readBuffer.writeByte(response[index]);
                  }

                  ((PrinterPort)this.port).readCount += read;
                  if (((PrinterPort)this.port).readCount > 0) {
                     status[0] = 0;
                     status[1] = 0;
                     // parseStatus returns {code, bytes consumed}. The consumed bytes are dropped
                     // and only the unparsed rest is kept in readBuffer for the next check.
                     status = PrinterPort.parseStatus(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                     ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                     int rest = ((PrinterPort)this.port).readCount - status[1];
                     byte[] leftover = new byte[rest];
                     System.arraycopy(((PrinterPort)this.port).readBuffer.toByteArray(), status[1], leftover, 0, rest);
                     ((PrinterPort)this.port).readBuffer = new ByteWriter();
                     ((PrinterPort)this.port).readBuffer.writeArray(leftover);
                     ((PrinterPort)this.port).readCount = rest;
                     // A nonzero status stops the transfer and leaves the remaining chunks unsent.
                     if (status[0] != 0) {
                        throw new PortException(status[0]);
                     }
                  }

                  sentSinceCheck -= 3072;
               }

               offset += chunkSize;
               remaining -= chunkSize;
            } catch (PortException e) {
               throw e;
            } catch (Exception e) {
               throw new PortException(1009);
            }
         }
      }
   }

   /**
    * Null text is always rejected. Otherwise there are three paths: with jobMode 1 the text
    * becomes a page block in outputBuffers; with printMode 257 or 258 it is queued in
    * pendingPages; in any other case it is encoded and then sent or buffered.
    */
   public final void printText(String text) throws PrinterException {
      if (text == null) {
         throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
      }

      this.started = true;
      if (this.jobMode == 1) {
         ReceiptRenderer renderer = new ReceiptRenderer(this.settings.transport, (PrinterPort)this.port, this.extended);
         renderer.resolution = this.resolution;
         renderer.printMode = 1;
         renderer.symbologies = this.symbologies;
         renderer.settings = this.settings;
         renderer.charset = this.charset;
         renderer.printer = this;
         ByteWriter output = renderer.output;
         renderer.pageMode = 1;
         renderer.pageStarted = 1;
         renderer.widthScale = 1;
         renderer.heightScale = 1;
         renderer.pageLength = this.pageLength;
         renderer.fontIndex = this.fontIndex;
         renderer.partCount = 0;
         int direction = this.alignment;
         // Directions 1 and 3 take the area's width as the line length; directions 2 and 4 take
         // its height.
         renderer.areaWidth = direction != 1 && direction != 3 ? renderer.toVerticalDots(this.areaBounds[3]) : renderer.toHorizontalDots(this.areaBounds[2]);
         renderer.header = new ByteWriter();
         ByteWriter line = renderer.current = new ByteWriter();
         // Placeholder first chunk. Once the tallest font in the text is known, its third byte is
         // overwritten with that height.
         line.writeArray(new byte[]{27, 74, 0});
         renderer.partCount++;
         // The feed value fits in one byte, so the leading feed is split into 255-dot steps plus a
         // remainder. Example: 600 dots become 255, 255 and 90.
         int feed = renderer.printer.leadingFeed;
         if (feed > 0) {
            int feedDots = renderer.toVerticalDots(feed);
            int steps = feedDots / 255;

            for(int index = 0; index < steps; ++index) {
               renderer.current.writeArray(new byte[]{27, 74, (byte)255});
               renderer.partCount++;
            }

            renderer.current.writeArray(new byte[]{27, 74, (byte)(feedDots % 255)});
            renderer.partCount++;
         }

         int offset = renderer.toHorizontalDots(renderer.printer.firstOffset);
         // The offset is sent as a low and a high byte. Example: 300 dots give 44 and 1.
         int offsetLow = offset % 256;
         int offsetHigh = offset / 256;
         renderer.current.writeArray(new byte[]{27, 36, 0, 0, 27, 92, (byte)offsetLow, (byte)offsetHigh});
         (renderer.lines = new ArrayList<>()).add(renderer.current);

         try {
            // encodeText fills this as nested maps: font index, then width scale, then style, then
            // height scale.
            renderer.fontUsage = new HashMap<>();
            renderer.lineSpacing = renderer.toVerticalDots(renderer.printer.recLineSpacing);
            renderer.encodeText(text, true);
            int spacing = renderer.toVerticalDots(renderer.printer.recLineSpacing);
            int[] heights = BaseConnection.parseIntList(renderer.printer.heightList);
            BaseConnection.parseIntList(renderer.printer.spacingList);
            Iterator fonts = renderer.fontUsage.keySet().iterator();
            // Finds the largest font height multiplied by its height scale among all fonts used.
            // Example: a font 24 dots high at height scale 2 gives 48. When no font was recorded,
            // tallest stays 1.
            int tallestFont = 24;
            int tallestScale = 1;
            int tallest = 1;

            while(fonts.hasNext()) {
               Integer font = (Integer)fonts.next();
               HashMap byWidth = (HashMap)renderer.fontUsage.get(font);

               for(Integer widthScale : (Set<Integer>)byWidth.keySet()) {
                  HashMap byStyle = (HashMap)byWidth.get(widthScale);
                  Iterator styles = byStyle.keySet().iterator();

                  while(styles.hasNext()) {
                     for(Integer heightScale : (Set<Integer>)((HashMap)byStyle.get((Integer)styles.next())).keySet()) {
                        int fontHeight = heights[font.intValue()];
                        if (tallest < fontHeight * heightScale.intValue()) {
                           tallest = heightScale.intValue() * fontHeight;
                           tallestScale = heightScale;
                           tallestFont = fontHeight;
                        }
                     }
                  }
               }
            }

            renderer.current.chunks.set(0, new byte[]{27, 74, (byte)tallest});
            // finishLine closes the text still pending; its bytes replace the chunk at partCount,
            // the slot counted while the line was built.
            byte[] lastLine = renderer.finishLine(renderer.pendingLine);
            if (lastLine != null) {
               renderer.current.chunks.set(renderer.partCount, lastLine);
            }

            // The header (direction, line spacing, area) is written to output before any line, so
            // the printer has the page settings before the text arrives.
            int pageDirection = renderer.printer.alignment;
            if (pageDirection == 1) {
               renderer.header.writeArray(new byte[]{27, 84, 0});
            } else if (pageDirection == 2) {
               renderer.header.writeArray(new byte[]{27, 84, 1});
            } else if (pageDirection == 3) {
               renderer.header.writeArray(new byte[]{27, 84, 2});
            } else if (pageDirection == 4) {
               renderer.header.writeArray(new byte[]{27, 84, 3});
            }

            renderer.header.writeArray(new byte[]{27, 51, (byte)spacing});
            int x = renderer.toHorizontalDots(renderer.printer.areaBounds[0]);
            int y = renderer.toVerticalDots(renderer.printer.areaBounds[1]);
            int areaWidth = renderer.toHorizontalDots(renderer.printer.areaBounds[2]);
            int areaHeight = renderer.toVerticalDots(renderer.printer.areaBounds[3]);
            // Each area value is two bytes, low then high. Example: width 512 dots gives 0 and 2.
            renderer.header.writeArray(new byte[]{27, 87, (byte)(x % 256), (byte)(x / 256), (byte)(y % 256), (byte)(y / 256), (byte)(areaWidth % 256), (byte)(areaWidth / 256), (byte)(areaHeight % 256), (byte)(areaHeight / 256)});
            output.writeArray(renderer.header.toByteArray());

            for(int index = 0; index < renderer.lines.size(); ++index) {
               ByteWriter part = (ByteWriter)renderer.lines.get(index);
               renderer.current = part;
               if (part != null) {
                  output.writeArray(part.toByteArray());
               }
            }

            output.writeArray(new byte[]{27, 74, 0});
         } catch (Exception e) {
            throw new PrinterException(106, e.getMessage(), 0);
         } finally {
            renderer.pageMode = 0;
            renderer.pageStarted = 0;
         }

         byte[] page = output.toByteArray();
         // The page block is only collected here; flushPending sends it later, wrapped with the
         // page-mode prefix.
         this.outputBuffers.add(page);
         return;
      }

      int mode = this.printMode;
      if (mode != 258 && mode != 257) {
         // Empty text is rejected on the direct path only; the page and pending paths accept it.
         if (text.length() <= 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
         }

         ReceiptRenderer renderer = new ReceiptRenderer(this.settings.transport, (PrinterPort)this.port, this.extended);
         int rendererMode = this.started ? this.printMode : 1;
         renderer.resolution = this.resolution;
         renderer.printMode = rendererMode;
         renderer.symbologies = this.symbologies;
         renderer.settings = this.settings;
         renderer.charset = this.charset;
         renderer.printer = this;
         byte[] encoded = renderer.encodeText(text, this.initialized);
         // While buffering, the bytes are queued and their duration is added to the running total.
         // Otherwise elapsedMillis is replaced by this text's duration, so sendCommand's timeout
         // covers just this send.
         if (this.buffering && this.started) {
            this.started = false;
            this.bufferedData.add(encoded);
            this.elapsedMillis += renderer.duration;
         } else {
            this.elapsedMillis = renderer.duration;
            this.sendCommand(encoded);
         }

         // The renderer reports whether it emitted its one-time prefix; keeping the flag stops
         // later text and images from repeating it.
         this.initialized = renderer.initialized;
         return;
      }

      // Pending pages store the text under PrintData together with the line spacing that was
      // current when it was queued.
      String pageData = new String(new byte[]{}).concat(text);
      HashMap page = new HashMap();
      page.put("PrintData", pageData);
      page.put("RecLineSpacing", this.recLineSpacing);
      this.pendingPages.add(page);
   }

   /**
    * Selects font entry index from the comma lists. fontIndex comes from fontFamilies, and
    * lineSpacing comes from that entry's height. The scaling call swaps its first two arguments
    * compared with toVerticalDots.
    */
   public final synchronized void setScale(int index) {
      BaseConnection.parseIntList(this.fontName);
      int[] heights = BaseConnection.parseIntList(this.heightList);
      int[] widths = BaseConnection.parseIntList(this.widthList);
      this.fontIndex = BaseConnection.parseIntList(this.fontFamilies)[index];
      this.lineSpacing = PrinterState.scaleToResolution(1, this.resolution, heights[index], this.settings.defaultWidth);
      int spacingDots = this.toVerticalDots(this.recLineSpacing);
      int marginDots = this.toHorizontalDots(this.marginLeft);
      int lineDots = this.toVerticalDots(this.lineSpacing);
      Math.round(102.0F / Float.valueOf(spacingDots).floatValue());
      this.scaleRatio(widths[index]);
      this.adjustLine(marginDots, heights[0], lineDots, spacingDots);
   }

   /**
    * Needs bit value 2 in statusFlags. When buffering, the two-byte command is queued with a delay
    * estimate of type 10; otherwise it is sent at once.
    */
   public final void formFeed() throws PrinterException {
      if ((this.statusFlags & 2) == 2) {
         byte[] command = new byte[]{29, 12};
         if (this.buffering) {
            this.bufferedData.add(command);
            this.addWaitTime(10, 1);
         } else {
            this.sendCommand(command);
         }

      } else {
         throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
      }
   }

   public final byte[] sendAndRead(byte[] data, int length) throws PrinterException {
      // Holds the port's ioLock, the same lock writeAndWait takes, so a request and its reply
      // cannot interleave with another exchange.
      synchronized(((PrinterPort)this.port).ioLock) {
         return this.transact(data);
      }
   }

   /**
    * Requires ready, areaMode 2 and printMode 1. Asking for the current mode does nothing, and
    * values outside 1 to 4 are ignored. Mode 1 starts a fresh outputBuffers. Mode 2 is allowed
    * only from 1; it flushes and leaves jobMode as it is. Mode 3 flushes and then discards, and
    * mode 4 discards without sending. Both move to 3 and throw if already in 3; mode 3 from 3
    * never gets that far because of the equality check.
    */
   public final void setJobMode(int mode) throws PrinterException {
      if (!this.ready) {
         throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
      } else if (this.areaMode == 2 && this.printMode == 1) {
         if (mode != this.jobMode) {
            switch(mode) {
            case 1:
               this.jobMode = mode;
               this.outputBuffers = new Vector();
               return;
            case 2:
               if (this.jobMode != 1) {
                  throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
               } else {
                  this.flushPending();
                  return;
               }
            case 3:
            case 4:
               if (mode == 3) {
                  this.flushPending();
               }

               if (this.jobMode == 3) {
                  throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
               } else {
                  this.outputBuffers.removeAllElements();
                  this.jobMode = 3;
               }
            }
         }
      } else {
         throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
      }
   }

   // Sends a request and collects the reply that starts with byte 55 and ends with a zero byte.
   public final byte[] transact(byte[] data) throws PrinterException {
      ((PrinterPort)this.port).readBuffer = new ByteWriter();
      ((PrinterPort)this.port).readCount = 0;
      // Collects only the reply that starts with byte 55. Bytes outside it are treated as status
      // data and handed to processBuffered.
      ByteWriter response = new ByteWriter();

      try {
         // sendData first empties pending input, so the reply search starts from fresh data.
         this.sendData(data);
         long start = System.currentTimeMillis();
         int begin = -1;
         int end = -1;

         do {
            byte[] buffer = new byte[256];
            int read = 0;

            try {
               // A failed read counts as zero bytes, and the loop keeps going until the two-second
               // limit.
               read = ((PrinterPort)this.port).read(buffer, 256);
            } catch (PortException e) {
            }

            if (read > 0) {
               int index = 0;
               // Until the start byte has been seen, each read is searched for it. Example: the
               // bytes {5, 55, 65, 0, 9} give begin 1 and end 4; {5} goes to status, {55, 65, 0}
               // becomes the reply, and {9} replaces the status buffer.
               if (begin < 0) {
                  for(; index < read; ++index) {
                     if (buffer[index] == 55) {
                        begin = index;
                        break;
                     }
                  }

                  if (begin < 0) {
                     ((PrinterPort)this.port).readBuffer.writeBytes(buffer, read);
                     ((PrinterPort)this.port).readCount += read;
                     ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                  } else {
                     if (begin > 0) {
                        ((PrinterPort)this.port).readBuffer.writeBytes(buffer, begin);
                        ((PrinterPort)this.port).readCount += begin;
                        ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                     }

                     // The terminator search starts after the start byte, so the 55 itself is
                     // never taken as the end.
                     while(++index < read) {
                        if (buffer[index] == 0) {
                           end = index + 1;
                           break;
                        }
                     }

                     // The whole reply arrived in this read: it is copied including its zero byte,
                     // and any trailing bytes replace readBuffer as new status data.
                     if (begin < end) {
                        response.writeRange(buffer, begin, end - begin);
                        if (end < read) {
                           ((PrinterPort)this.port).readBuffer = new ByteWriter();
                           int rest = read - end;
                           ((PrinterPort)this.port).readBuffer.writeRange(buffer, end, rest);
                           ((PrinterPort)this.port).readCount = rest;
                           ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                        }
                     } else {
                        // Only part of the reply arrived: everything from the start byte is kept
                        // and later reads continue it.
                        response.writeRange(buffer, begin, read - begin);
                     }
                  }
               } else {
                  // Later reads continue the reply up to and including the first zero byte.
                  for(; index < read; ++index) {
                     if (buffer[index] == 0) {
                        end = index + 1;
                        break;
                     }
                  }

                  if (end < 0) {
                     response.writeBytes(buffer, read);
                  } else {
                     response.writeBytes(buffer, end);
                     if (end < read) {
                        ((PrinterPort)this.port).readBuffer = new ByteWriter();
                        int rest = read - end;
                        ((PrinterPort)this.port).readBuffer.writeRange(buffer, end, rest);
                        ((PrinterPort)this.port).readCount = rest;
                        ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
                     }
                  }
               }
            }

            if (end >= 0) {
               break;
            }

            // While no complete reply has arrived, a nonzero parsed status aborts: 201 as cover
            // open, 203 as paper empty, and any other code as a timeout carrying that code.
            if (((PrinterPort)this.port).readCount > 0) {
               int[] status = PrinterPort.parseStatus(((PrinterPort)this.port).readBuffer.toByteArray(), ((PrinterPort)this.port).readCount);
               int code = status[0];
               if (code != 0) {
                  if (code == 201) {
                     throw new PrinterException(201, "Cover open", null);
                  }

                  if (code == 203) {
                     throw new PrinterException(203, "Paper empty", null);
                  }

                  throw new PrinterException(status[0], "Timeout", 0);
               }
            }
         } while(System.currentTimeMillis() - start < 2000L);
      } catch (PortException e) {
         // Port codes map to printer codes: 1009 becomes 108, 1010 becomes 112, 201 and 203 become
         // 114 with the port code as detail, 108 stays 108, and anything else becomes 111.
         int code = e.code;
         if (code == 1009) {
            throw new PrinterException(108, "The device can not perform the requested operation", 0);
         }

         if (code == 1010) {
            throw new PrinterException(112, "The device can not perform the requested operation", 0);
         }

         if (code == 201) {
            throw new PrinterException(114, 201);
         }

         if (code == 203) {
            throw new PrinterException(114, 203);
         }

         if (code == 108) {
            throw new PrinterException(108);
         }

         throw new PrinterException(111, "The device can not perform the requested operation", 0);
      }

      return response.toByteArray().clone();
   }

   /**
    * Command 11 starts buffering and keeps an existing buffer if buffering is already on. Command
    * 12 joins every non-null queued part into one array, sends it, and then clears the buffer. Any
    * other value throws 106.
    */
   public final void manageBuffer(int command) throws PrinterException {
      try {
         if (command != 11 && command != 12) {
            throw new PrinterException(106);
         }

         try {
            if (command == 11) {
               if (!this.buffering) {
                  this.buffering = true;
                  this.bufferedData = new Vector();
               }

               return;
            }

            // With nothing queued, command 12 sends nothing but still turns buffering off.
            int count = this.bufferedData.size();
            if (count > 0) {
               Vector parts = new Vector();
               int total = 0;

               for(int index = 0; index < count; ++index) {
                  byte[] part = (byte[])this.bufferedData.elementAt(index);
                  if (part != null) {
                     parts.addElement(part);
                     total += part.length;
                  }
               }

               byte[] joined = new byte[total];
               int position = 0;

               for(int index = 0; index < parts.size(); ++index) {
                  byte[] part = (byte[])parts.elementAt(index);

                  for(int offset = 0; offset < part.length; ++position) {
                     joined[position] = part[offset];
                     ++offset;
                  }
               }

               // The send happens before elapsedMillis is reset, so the timeout is waitBase plus
               // the summed estimates of every queued part.
               this.sendCommand(joined);
            }

            this.buffering = false;
            this.bufferedData.removeAllElements();
            this.elapsedMillis = 0L;
            return;
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation", 0);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Converts caller units to horizontal dots with settings.width; toVerticalDots uses
    * settings.defaultWidth, so the two axes can scale differently.
    */
   public final int toHorizontalDots(int value) {
      return PrinterState.scaleToResolution(this.resolution, 1, value, this.settings.width);
   }

   public final int toVerticalDots(int value) {
      return PrinterState.scaleToResolution(this.resolution, 1, value, this.settings.defaultWidth);
   }

   /**
    * Reads the printer's list of stored two-digit keys, possibly over several replies. If the key
    * for number is found, it sends a command for that key. storeBitmap calls it for an empty path
    * in storage mode 2 and before storing a new image under the same number.
    */
   public final void waitReady(int number) throws PrinterException {
      byte[] query = new byte[]{27, 61, 1, 29, 40, 76, 4, 0, 48, 64, 75, 67};
      byte[] acknowledge = new byte[]{6};
      ByteWriter keys = new ByteWriter();
      byte[] reply = this.sendAndRead(query, 12);

      // A valid reply starts with 55 and 114. The key bytes run from index 3 up to, but not
      // including, the final byte.
      while(reply.length >= 3 && reply[0] == 55 && reply[1] == 114) {
         if (reply.length > 4) {
            keys.writeRange(reply, 3, reply.length - 4);
         }

         // Any third byte other than 64 means more entries follow; sending the one-byte
         // acknowledgement asks for the next reply, and an empty reply stops the paging.
         if (reply[2] != 64) {
            reply = this.sendAndRead(acknowledge, 1);
            if (reply.length != 0) {
               continue;
            }
         }

         try {
            this.sendData(acknowledge);
         } catch (PortException e) {
            int code = e.code;
            if (code == 1009) {
               throw new PrinterException(108, "The device can not perform the requested operation", 0);
            }

            if (code == 1010) {
               throw new PrinterException(112, "The device can not perform the requested operation", 0);
            }

            throw new PrinterException(111, "The device can not perform the requested operation", 0);
         }

         byte[] stored = keys.toByteArray().clone();
         // The number is written as two ASCII digits. Example: 7 gives '0' '7', and 15 gives '1'
         // '5'.
         byte[] key = new byte[]{(byte)(number / 10 | 0x30), (byte)(number % 10 | 0x30)};

         int index;
         // Keys are compared two bytes at a time, so a match can only start on an even offset.
         for(index = 0; index < stored.length && (stored[index] != key[0] || stored[index + 1] != key[1]); index += 2) {
         }

         if (index >= stored.length) {
            return;
         }

         byte[] delete;
         // When the matched key is the only stored entry, a fixed command without a key is sent;
         // otherwise the command carries the two key bytes.
         if (stored.length == 2 && index == 0) {
            delete = new byte[]{27, 61, 1, 29, 40, 76, 5, 0, 48, 65, 67, 76, 82};
         } else {
            delete = new byte[]{27, 61, 1, 29, 40, 76, 4, 0, 48, 66, key[0], key[1]};
         }

         this.writeAndWait(delete, true, 60000L);
         return;
      }

      // A first reply without the 55, 114 header means the list could not be read.
      throw new PrinterException(106);
   }

   /**
    * Returns 0 unless scalable or fixedWidth is set. The quotient uses integer division: 576 / 12
    * gives 48, and 576 / 10 gives 57.
    */
   public final int scaleRatio(int value) {
      if (!this.scalable && !this.fixedWidth) {
         return 0;
      }

      return Math.round(this.width / value);
   }

   /**
    * Restores the page-mode defaults used by setArea and the page paths: areaMode 2, direction 1,
    * no leading feed or offset, and an empty area.
    */
   public final void reset() {
      this.areaMode = 2;
      this.leadingFeed = 0;
      this.firstOffset = 0;
      this.alignment = 1;
      this.maxArea[0] = this.marginLeft;
      this.maxArea[1] = PrinterState.scaleToResolution(1, this.resolution, this.width, this.settings.width);
      this.areaBounds[0] = 0;
      this.areaBounds[1] = 0;
      this.areaBounds[2] = 0;
      this.areaBounds[3] = 0;
   }

   public final void clearState() throws PrinterException {
      this.elapsedMillis = 0L;
      // Collected pages, buffered data and pending pages are each discarded only when present or
      // when their mode is not the idle value.
      if (this.jobMode != 3 || this.outputBuffers.size() > 0) {
         this.jobMode = 3;
         this.outputBuffers.removeAllElements();
      }

      if (this.buffering || this.bufferedData.size() > 0) {
         this.buffering = false;
         this.bufferedData.removeAllElements();
      }

      if (this.printMode != 1 || this.pendingPages.size() > 0) {
         this.lastMode = 1;
         this.rotation = 1;
         this.printMode = 1;
         this.pendingPages.clear();
         this.pendingPages = new ArrayList();
      }

      try {
         byte[] prefix;
         // Printer model 4 first gets an extra sequence and a 500 ms pause. A port error there
         // ends the method before the two-byte command is sent.
         switch(this.commands.printerModel) {
            case 4:
               prefix = new byte[]{16, 20, 8, 1, 3, 20, 1, 6, 2, 8};
               break;
            default:
               prefix = null;
         }

         if (prefix != null) {
            this.sendData(prefix);
            BaseConnection.pause(500L);
         }
      } catch (PortException e) {
         return;
      }

      byte[] command;
      switch(this.commands.printerModel) {
         case 4:
            command = new byte[]{27, 64};
            break;
         default:
            command = new byte[]{27, 64};
      }

      // Port errors on the final two-byte command are ignored, so clearState never reports them.
      try {
         this.sendData(command);
      } catch (PortException e) {
      }

   }

   /**
    * Sends the collected page blocks as one job: a fixed three-command prefix, each block in
    * order, and a single trailing byte. With no blocks it does nothing. outputBuffers is not
    * cleared here.
    */
   public final void flushPending() throws PrinterException {
      int count = this.outputBuffers.size();
      if (count != 0) {
         ByteWriter job = new ByteWriter();
         job.writeArray(new byte[]{27, 74, 0});
         job.writeArray(new byte[]{27, 76});
         job.writeArray(new byte[]{24});

         for(int index = 0; index < count; ++index) {
            job.writeArray((byte[])this.outputBuffers.elementAt(index));
         }

         job.writeArray(new byte[]{12});
         byte[] data = job.toByteArray();
         // While buffering, the job joins the queue and elapsedMillis is left to keep
         // accumulating.
         if (this.buffering) {
            this.bufferedData.add(data);
         } else {
            this.sendCommand(data);
            this.elapsedMillis = 0L;
         }

      }
   }

   /**
    * Errors while closing are ignored. The port is dropped only once it reports closed, so a
    * failed close leaves it available for another attempt.
    */
   public final void disconnect() {
      if (this.port != null) {
         try {
            if (((PrinterPort)this.port).isOpen()) {
               ((PrinterPort)this.port).close((byte)1);
            }
         } catch (Exception e) {
         }

         if (!((PrinterPort)this.port).isOpen()) {
            this.port = null;
         }
      }

   }

   /**
    * Returns the number the printer reports. The reply must start with 55 and 49; the ASCII digits
    * run from index 2 to the byte before the last. Example: {55, 49, '1', '2', '3', '4', 0} gives
    * 1234. Text that does not parse gives 0.
    */
   public final int readCapacity() throws PrinterException {
      byte[] query = new byte[]{27, 61, 1, 29, 40, 76, 2, 0, 48, 51};
      byte[] reply = this.sendAndRead(query, 10);
      if (reply.length >= 3 && reply[0] == 55 && reply[1] == 49) {
         ByteWriter digits = new ByteWriter();
         digits.writeRange(reply, 2, reply.length - 3);
         String text = new String(digits.toByteArray());
         int capacity = 0;

         try {
            capacity = Integer.parseInt(text);
         } catch (NumberFormatException e) {
         }

         return capacity;
      } else {
         throw new PrinterException(111);
      }
   }

   /**
    * Wraps an in-memory bitmap in a CommandHandler. Non-negative alignments are converted to dots,
    * while the negative codes (-1 left, -2 center, -3 right) pass through unchanged. Non-raster
    * images keep the encoder; raster images get a RasterImage.
    */
   public final CommandHandler loadBitmap(Bitmap bitmap, int imageAlignment, boolean invert, boolean raster) {
      try {
         if (bitmap == null) {
            throw new PrinterException(106);
         }

         CommandHandler loadedBitmap = new CommandHandler();
         if (imageAlignment >= 0) {
            imageAlignment = this.toHorizontalDots(imageAlignment);
         }

         try {
            loadedBitmap.useRasterImage = raster;
            BmpEncoder encoder = new BmpEncoder(bitmap, -11, invert, raster);
            byte[] bits = encoder.sourceBits;
            int stride = encoder.stride;
            int rows = encoder.info.height;
            if (!loadedBitmap.useRasterImage) {
               // In the non-raster case the row count is derived from the packed bits: length
               // divided by stride.
               rows = bits.length / stride;
               loadedBitmap.encoder = encoder;
            } else {
               loadedBitmap.rasterImage = new RasterImage(bits, stride, rows, !invert);
            }

            loadedBitmap.rows = rows;
            loadedBitmap.stride = stride;
            loadedBitmap.height = encoder.height;
            loadedBitmap.width = encoder.width;
            loadedBitmap.alignment = imageAlignment;
            return loadedBitmap;
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", null);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Resolves path to a local file, checks its extension and encodes it like loadBitmap. width
    * here is a target width: a non-negative value is converted to dots and divided by
    * settings.scale, and a negative value passes through. The alignment is always -1.
    */
   public final CommandHandler loadBitmapFile(String path, int width, boolean invert, boolean raster) throws PrinterException {
      if (path == null) {
         throw new PrinterException(106, "File name not found.", 0);
      }

      File file;
      resolve: {
         try {
            // A string that does not parse as a URL is used as a plain file path.
            new URL(path);
         } catch (Exception e) {
            file = new File(path);
            break resolve;
         }

         String location = path.replaceAll("file://", "file:///").replaceAll(" ", "%20");
         URI uri;
         try {
            uri = new URI(location).parseServerAuthority();
         } catch (Exception e) {
            throw new PrinterException(109, "File name not found.", 0);
         }

         file = new File(uri);
      }

      if (!file.exists()) {
         throw new PrinterException(109, "File name not found.", 0);
      }

      String name = file.getName();
      // Takes the text after the last '.' (character 46); a name without a dot is compared as a
      // whole.
      String extension = name.substring(name.lastIndexOf(46) + 1, name.length()).toLowerCase();
      if (!extension.equalsIgnoreCase("bmp") && !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("gif")) {
         throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", null);
      }

      CommandHandler loadedBitmap = new CommandHandler();
      int scaledWidth = width >= 0 ? this.toHorizontalDots(width) / this.settings.scale : width;

      try {
         String filePath = file.getPath();
         loadedBitmap.useRasterImage = raster;
         BmpEncoder encoder = new BmpEncoder(filePath, scaledWidth, invert, raster);
         byte[] bits = encoder.sourceBits;
         int stride = encoder.stride;
         int rows = encoder.info.height;
         if (!loadedBitmap.useRasterImage) {
            rows = bits.length / stride;
            loadedBitmap.encoder = encoder;
         } else {
            loadedBitmap.rasterImage = new RasterImage(bits, stride, rows, !invert);
         }

         loadedBitmap.rows = rows;
         loadedBitmap.stride = stride;
         loadedBitmap.height = encoder.height;
         loadedBitmap.width = encoder.width;
         loadedBitmap.alignment = -1;
         return loadedBitmap;
      } catch (PrinterException e) {
         throw e;
      } catch (Exception e) {
         throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", null);
      }
   }

   /**
    * Adds the settings' delay estimate for this kind of output to elapsedMillis. This file uses
    * type 5 for barcodes, 6 for image bytes and 10 for a form feed.
    */
   public final void addWaitTime(int type, int count) {
      this.elapsedMillis += this.settings.calculateDelay(type, count);
   }

   public final void adjustLine(int margin, int fontHeight, int lineDots, int spacingDots) {
      if (this.scalable || this.fixedWidth) {
         Math.floor((margin - (fontHeight - lineDots)) / Float.valueOf(spacingDots));
      }

   }

   /**
    * With jobMode 1 the image becomes a page block. With lastMode 257 or 258 it is registered in
    * settings and queued as a pending page. Otherwise it is encoded by type: 8 and 16 use
    * encodeGraphic at single and double density, 2 uses encodeRasterLine, and any other value uses
    * encodeBitmap.
    */
   public final void printBitmap(int type, CommandHandler loadedBitmap) throws PrinterException {
      try {
         if (this.jobMode == 1) {
            ReceiptRenderer renderer = new ReceiptRenderer(this.settings.transport, (PrinterPort)this.port, this.extended);
            renderer.resolution = this.resolution;
            renderer.printMode = 1;
            renderer.symbologies = this.symbologies;
            renderer.settings = this.settings;
            renderer.charset = this.charset;
            renderer.printer = this;
            byte[] data = renderer.encodeImage(loadedBitmap);
            this.outputBuffers.add(data);
            this.addWaitTime(6, data.length);
            return;
         }

         int mode = this.lastMode;
         if (mode != 258 && mode != 257) {
            byte[] data;
            if (type == 8) {
               this.doubleDensity = false;
               data = this.encodeGraphic(loadedBitmap);
            } else if (type != 16) {
               if (type == 2) {
                  data = this.encodeRasterLine(loadedBitmap);
               } else {
                  data = this.encodeBitmap(loadedBitmap, false);
               }
            } else {
               this.doubleDensity = true;
               data = this.encodeGraphic(loadedBitmap);
            }

            if (this.buffering) {
               this.bufferedData.add(data);
               this.addWaitTime(6, data.length);
               return;
            }

            int length = data.length;
            // The estimate replaces elapsedMillis, so the send timeout covers only this image.
            this.elapsedMillis = this.settings.calculateDelay(6, length);
            this.sendCommand(data);
            return;
         }

         PrinterState state = this.settings;
         // The image is registered under the current maxBitmapId, and the counter then moves on so
         // the next pending image gets its own id.
         int bitmapId = state.maxBitmapId;
         state.registerBitmap(bitmapId, loadedBitmap);
         HashMap page = new HashMap();
         page.put("PrintData", String.format("", Integer.valueOf(bitmapId)));
         page.put("RecLineSpacing", this.recLineSpacing);
         this.pendingPages.add(page);
         ++this.settings.maxBitmapId;
      } catch (PrinterException e) {
         throw e;
      } catch (Exception e) {
         throw new PrinterException(111, "The device can not perform the requested operation", 0);
      }
   }

   /**
    * Stores, replaces or deletes numbered image 1 to 20 according to storageMode. Type 8 uses
    * raster encoding and requires bitmapSupported. A null path reaches loadBitmapFile, which
    * rejects it.
    */
   public final synchronized void storeBitmap(int number, String path, int width, int type, boolean invert) {
      try {
         boolean raster;
         if (type == 8) {
            if (!this.bitmapSupported) {
               throw new PrinterException(106);
            }

            raster = true;
         } else {
            raster = false;
         }

         if (number <= 0 || number > 20) {
            throw new PrinterException(106, "Bitmap number is invalid.", 0);
         }

         if (this.storageMode == 2) {
            this.doubleDensity = false;
         }

         try {
            // an empty path deletes the stored bitmap
            if (path != null && path.length() == 0) {
               // Deleting works only in storage modes 0 (drop from settings) and 2 (clear the key
               // on the printer); mode 1 throws.
               int mode = this.storageMode;
               if (mode != 0) {
                  if (mode != 2) {
                     throw new PrinterException(106, "Delete is not supported.", 0);
                  }

                  this.waitReady(number);
                  return;
               }

               Properties bitmaps = this.settings.bitmaps;
               if (bitmaps.containsKey(new Integer(number))) {
                  bitmaps.remove(new Integer(number));
               }

               return;
            }

            CommandHandler loadedBitmap = this.loadBitmapFile(path, width, invert, raster);
            int mode = this.storageMode;
            if (mode == 0) {
               // Storage mode 0 only checks size limits and keeps the image in settings: up to
               // 8184 by 2303 for non-raster images and 8192 by 26208 for raster ones.
               if (!raster && (loadedBitmap.width > 8184 || loadedBitmap.height > 2303) || raster && (loadedBitmap.width > 8192 || loadedBitmap.height > 26208)) {
                  throw new PrinterException(206, "Bitmap size is too big.", null);
               }

               this.settings.registerBitmap(number, loadedBitmap);
               return;
            }

            if (mode != 1) {
               ByteWriter command = new ByteWriter();
               if (!raster) {
                  byte[] header = new byte[]{29, 56, 76};
                  ByteWriter image = new ByteWriter();
                  // The image number becomes two ASCII digit key bytes, as in waitReady.
                  byte[] key = new byte[]{(byte)(number / 10 | 0x30), (byte)(number % 10 | 0x30)};
                  image.writeArray(new byte[]{48, 67, 48});
                  image.writeArray(new byte[]{key[0], key[1], 1});
                  int imageWidth = loadedBitmap.width;
                  int imageHeight = loadedBitmap.height;
                  // Width is padded up to a multiple of 32. Example: 100 becomes 128, written as
                  // 128 and 0.
                  int paddedWidth = (imageWidth + 31) / 32 << 5;
                  image.writeArray(new byte[]{(byte)(paddedWidth % 256), (byte)(paddedWidth / 256), (byte)(imageHeight % 256), (byte)(imageHeight / 256)});
                  image.writeArray(new byte[]{49});
                  image.writeArray(loadedBitmap.encoder.sourceBits);
                  if (image.size > this.maxBytes || paddedWidth > 8192 || imageHeight > 2304) {
                     throw new PrinterException(206, "Bitmap size is too big.", null);
                  }

                  // The existing key is cleared before the free space is read, so the space held
                  // by an image being replaced counts as available.
                  this.waitReady(number);
                  if (image.size > this.readCapacity()) {
                     throw new PrinterException(206, "Bitmap size is too big.", null);
                  }

                  command.writeArray(header);
                  int size = image.size;
                  // The image block length follows the three-byte header as four bytes, low first.
                  // Example: 5000 gives 136, 19, 0, 0.
                  command.writeArray(new byte[]{(byte)size, (byte)(size >> 8), (byte)(size >> 16), (byte)(size >> 24)});
                  command.writeArray(image.toByteArray());
               } else {
                  RasterImage bitmap = loadedBitmap.rasterImage;
                  byte[] rasterData;
                  if (bitmap != null) {
                     rasterData = bitmap.toRasterData(number, true);
                     if (rasterData.length > 393216) {
                        throw new PrinterException(114, 206);
                     }
                  } else {
                     rasterData = null;
                  }

                  if (rasterData.length > this.maxBytes) {
                     throw new PrinterException(206, "Bitmap size is too big.", null);
                  }

                  this.waitReady(number);
                  if (rasterData.length > this.readCapacity()) {
                     throw new PrinterException(206, "Bitmap size is too big.", null);
                  }

                  command.writeArray(rasterData);
               }

               // Stored images get a fixed 60-second wait for the reply marker instead of the
               // elapsedMillis estimate.
               this.writeAndWait(command.toByteArray(), true, 60000L);
               return;
            }

            int imageWidth = loadedBitmap.width;
            int imageHeight = loadedBitmap.height;
            if (imageWidth > 8184 || imageHeight > 2304) {
               throw new PrinterException(206, "Bitmap size is too big.", null);
            }

            loadedBitmap.encoder.getRasterBits();
            Thread.sleep(500L);
            // In storage mode 1 the new image is registered first, because the command rebuilds
            // every registered image from 1 up to number.
            this.settings.registerBitmap(number, loadedBitmap);
            // stores all registered bitmaps up to this number in one command
            ByteWriter command = new ByteWriter();
            command.writeArray(new byte[]{27, 123, 0});
            command.writeArray(new byte[]{28, 113, (byte)number});
            int stored = 0;
            int total = 0;

            // Numbers must be filled from 1 without gaps. A missing entry fails in the try,
            // removes the new number and throws 106.
            while(stored < number) {
               int columnsLow;
               int columnsHigh;
               int rowsLow;
               int rowsHigh;
               byte[] bits;
               int length;
               try {
                  Dictionary bitmaps = this.settings.bitmaps;
                  ++stored;
                  CommandHandler image = (CommandHandler)bitmaps.get(stored);
                  // Columns and rows are rounded up to whole bytes. Example: a 100 by 50 image
                  // gives 13 columns and 7 rows.
                  int columns = (image.width + 7) / 8;
                  int rows = (image.height + 7) / 8;
                  columnsLow = columns % 256;
                  columnsHigh = columns / 256;
                  rowsLow = rows % 256;
                  rowsHigh = rows / 256;
                  bits = image.encoder.getRasterBits();
                  length = bits.length;
                  // Uncompressed lengths are rounded up per 1020 bytes to 1024-byte blocks.
                  // Example: 3000 bytes give 4019 / 1020 = 3 blocks, counted as 3072.
                  if (this.compression == 0) {
                     length += 1019;
                     int blocks = length / 1020;
                     length = blocks << 10;
                  }
               } catch (Exception e) {
                  Properties bitmaps = this.settings.bitmaps;
                  if (bitmaps.containsKey(new Integer(number))) {
                     bitmaps.remove(new Integer(number));
                  }

                  throw new PrinterException(106, "Bitmap number is invalid.", 0);
               }

               total += length;
               command.writeByte((byte)columnsLow);
               command.writeByte((byte)columnsHigh);
               command.writeByte((byte)rowsLow);
               command.writeByte((byte)rowsHigh);
               command.writeArray(bits);
            }

            // The rounded total of all images must stay below maxBytes before the command is sent.
            if (total >= this.maxBytes) {
               throw new PrinterException(206, "Bitmap size is too big.", null);
            }

            this.writeAndWait(command.toByteArray(), true, 60000L);
            Thread.sleep(500L);
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation", 0);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Types 8 and 16 need bitmapSupported and load the image as raster data; every other type loads
    * packed bits. printBitmap then decides where the result goes.
    */
   public final void printImage(Bitmap bitmap, int imageAlignment, int type, boolean invert) {
      try {
         boolean raster;
         if (type != 8 && type != 16) {
            raster = false;
         } else {
            if (!this.bitmapSupported) {
               throw new PrinterException(106);
            }

            raster = true;
         }

         try {
            this.printBitmap(type, this.loadBitmap(bitmap, imageAlignment, invert, raster));
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation", 0);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Builds and outputs one barcode. canPrint must be set, data must be non-null, and the
    * symbology must appear in the symbologies list. The result then follows the same page,
    * pending, buffered or direct paths as printText.
    */
   public final void printBarcode(String data, int symbology, int barcodeHeight, int barcodeWidth, int barcodeAlignment, int textPosition) throws PrinterException {
      try {
         String code = data;
         if (!this.canPrint) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
         }

         if (data == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
         }

         StringTokenizer tokenizer = new StringTokenizer("");
         // Only the listed numbers read the symbologies list. 502 to 505 pass this switch with an
         // empty tokenizer, so they also end in "Symbology not supported".
         switch(symbology) {
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
         case 131:
         case 132:
         case 133:
         case 134:
         case 135:
         case 136:
         case 137:
         case 201:
         case 202:
         case 204:
         case 501:
            tokenizer = new StringTokenizer(this.symbologies, ",");
            break;
         default:
            if (symbology <= 501 || symbology > 505) {
               throw new PrinterException(106, "Symbology not supported", 0);
            }
         }

         while(tokenizer.hasMoreElements()) {
            if (((String)tokenizer.nextElement()).equals(new String(new char[]{(char)symbology}))) {
               if (barcodeHeight <= 0) {
                  throw new PrinterException(106, "Barcode Height is Invalid", 0);
               }

               if (barcodeWidth <= 0) {
                  throw new PrinterException(106, "Barcode Width is Invalid", 0);
               }

               if (barcodeAlignment < 0 && (barcodeAlignment >= 0 || barcodeAlignment < -3)) {
                  throw new PrinterException(106, "Barcode Alignment is Invalid", 0);
               }

               int heightDots = this.toVerticalDots(barcodeHeight);
               int widthDots = this.toHorizontalDots(barcodeWidth);
               // Negative alignment values stay as codes: -1 left, -2 center, -3 right.
               // Non-negative values are converted to a dot offset.
               int alignmentDots = barcodeAlignment < 0 ? barcodeAlignment : this.toHorizontalDots(barcodeAlignment);
               int marginDots = this.toHorizontalDots(this.marginLeft);
               int lineDots = this.toVerticalDots(this.lineSpacing);
               if (symbology == 110) {
                  if (data.length() == 0) {
                     throw new PrinterException(106, "Not all characters in data are supported by symbology.", 0);
                  }

                  // Data without a leading {A, {B or {C selector gets {B prepended. Example: "123"
                  // becomes "{B123".
                  if (!data.startsWith("{A") && !data.startsWith("{B") && !data.startsWith("{C")) {
                     code = new String("{B").concat(data);
                  }
               }

               boolean extended;
               PrinterBarcodeBuilder builder = new PrinterBarcodeBuilder((PrinterPort)this.port, extended = this.extended);
               ByteWriter output = new ByteWriter();
               if (code.length() == 0) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology.", 0);
               }

               // The barcode is preceded by a zero feed and by bold and underline being turned
               // off, so earlier text styling does not carry into it.
               output.writeArray(new byte[]{27, 74, 0});
               output.writeArray(((EscPosCommands)this.settings.transport).boldOffCommand());
               EscPosCommands commandSet = (EscPosCommands)this.settings.transport;
               byte[] underline;
               switch(commandSet.printerModel) {
               case 4:
                  underline = commandSet.underlineCommand(0);
                  break;
               default:
                  underline = commandSet.underlineCommand(0);
               }

               output.writeArray(underline);
               int textMode;
               // textPosition -12 gives text mode 1, -13 gives 2, and anything else gives 0 for
               // the barcode's human-readable text.
               if (textPosition == -12) {
                  textMode = 1;
               } else if (textPosition == -13) {
                  textMode = 2;
               } else {
                  textMode = 0;
               }

               if (barcodeAlignment == -1) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
               } else if (barcodeAlignment == -2) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignCenterCommand());
               } else if (barcodeAlignment == -3) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignRightCommand());
               } else if (barcodeAlignment >= 0) {
                  output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(alignmentDots));
               }

               byte[] barcode = null;
               if (symbology == 204) {
                  try {
                     // If the charset is unsupported, the exception is swallowed and barcode stays
                     // null.
                     barcode = PrinterBarcodeBuilder.buildQrCode(code.getBytes(this.charset), code.getBytes(this.charset).length, widthDots, this.qrLevel);
                  } catch (UnsupportedEncodingException e) {
                  }
               } else if (symbology != 201) {
                  if (symbology != 133 && symbology != 134 && symbology != 137) {
                     barcode = builder.buildBarcode(code, symbology, heightDots, widthDots, textMode, this.fontIndex);
                  } else {
                     int moduleSize = this.toHorizontalDots(0);
                     int columnWidth = this.toHorizontalDots(0);
                     ByteWriter symbol = new ByteWriter();
                     if (!extended) {
                        throw new PrinterException(106);
                     }

                     byte[] encoded;
                     int symbolType;
                     if (symbology != 133) {
                        if (symbology != 134) {
                           if (symbology != 137) {
                              throw new PrinterException(106);
                           }

                           encoded = PrinterBarcodeBuilder.encodeNumeric(code);
                           if (encoded.length != 13) {
                              throw new PrinterException(106);
                           }

                           symbolType = 73;
                        } else {
                           encoded = builder.encodeAscii(code);
                           symbolType = 76;
                        }
                     } else {
                        encoded = PrinterBarcodeBuilder.encodeNumeric(code);
                        if (encoded.length != 13) {
                           throw new PrinterException(106);
                        }

                        symbolType = 72;
                     }

                     if (2 > moduleSize || moduleSize > 8) {
                        throw new PrinterException(106);
                     }

                     symbol.writeArray(new byte[]{29, 40, 107, 3, 0, 51, 67, (byte)moduleSize});
                     if (symbolType == 76) {
                        if (106 > columnWidth || columnWidth > 39528) {
                           throw new PrinterException(106);
                        }

                        symbol.writeArray(new byte[]{29, 40, 107, 4, 0, 51, 71, (byte)(columnWidth % 256), (byte)(columnWidth / 256)});
                     }

                     // The length field counts the encoded data plus four header bytes, low byte
                     // first. Example: 13 digits give 17 and 0.
                     symbol.writeArray(new byte[]{29, 40, 107, (byte)((encoded.length + 4) % 256), (byte)((encoded.length + 4) / 256), 51, 80, 48, (byte)symbolType});
                     symbol.writeArray(encoded);
                     symbol.writeArray(new byte[]{29, 40, 107, 3, 0, 51, 81, 48});
                     barcode = symbol.toByteArray();
                  }
               } else {
                  try {
                     PrinterBarcodeBuilder.checkParameters(code.getBytes(this.charset), code.getBytes(this.charset).length, widthDots, barcodeHeight);
                     throw null;
                  } catch (UnsupportedEncodingException e) {
                  }
               }

               // In page mode the barcode is laid out inside the page area and collected in
               // outputBuffers like a text page block.
               if (this.jobMode == 1) {
                  ReceiptRenderer renderer = new ReceiptRenderer(this.settings.transport, (PrinterPort)this.port, this.extended);
                  renderer.resolution = this.resolution;
                  renderer.printMode = 1;
                  renderer.symbologies = this.symbologies;
                  renderer.settings = this.settings;
                  renderer.charset = this.charset;
                  renderer.printer = this;
                  int barcodeSize = builder.barcodeSize;
                  renderer.pageStarted = 1;
                  int direction = this.alignment;
                  renderer.areaWidth = direction != 1 && direction != 3 ? renderer.toVerticalDots(this.areaBounds[3]) : renderer.toHorizontalDots(this.areaBounds[2]);
                  ByteWriter page = renderer.output;

                  try {
                     int pageDirection = renderer.printer.alignment;
                     if (pageDirection == 1) {
                        page.writeArray(new byte[]{27, 84, 0});
                     } else if (pageDirection == 2) {
                        page.writeArray(new byte[]{27, 84, 1});
                     } else if (pageDirection == 3) {
                        page.writeArray(new byte[]{27, 84, 2});
                     } else if (pageDirection == 4) {
                        page.writeArray(new byte[]{27, 84, 3});
                     }

                     int x = renderer.toHorizontalDots(renderer.printer.areaBounds[0]);
                     int y = renderer.toVerticalDots(renderer.printer.areaBounds[1]);
                     int areaWidth = renderer.toHorizontalDots(renderer.printer.areaBounds[2]);
                     int areaHeight = renderer.toVerticalDots(renderer.printer.areaBounds[3]);
                     page.writeArray(new byte[]{27, 87, (byte)(x % 256), (byte)(x / 256), (byte)(y % 256), (byte)(y / 256), (byte)(areaWidth % 256), (byte)(areaWidth / 256), (byte)(areaHeight % 256), (byte)(areaHeight / 256)});
                     int feed = renderer.printer.leadingFeed;
                     if (feed > 0) {
                        int feedDots = renderer.toVerticalDots(feed);
                        int steps = feedDots / 255;

                        for(int index = 0; index < steps; ++index) {
                           page.writeArray(new byte[]{27, 74, (byte)255});
                        }

                        page.writeArray(new byte[]{27, 74, (byte)(feedDots % 255)});
                     }

                     // Feeds by the amount the barcode is taller than one text line, so the
                     // barcode does not overlap the previous line.
                     int extraFeed = renderer.toVerticalDots(barcodeHeight) - renderer.toVerticalDots(renderer.printer.lineSpacing);
                     if (extraFeed > 0) {
                        page.writeArray(new byte[]{27, 74, (byte)extraFeed});
                     }

                     // With text above the barcode, a further line height plus 6 dots is fed to
                     // make room for it.
                     if (textPosition == -12) {
                        page.writeArray(new byte[]{27, 74, (byte)(renderer.toVerticalDots(renderer.printer.lineSpacing) + 6)});
                     }

                     int offset;
                     // Centering uses the space left in the area. Example: area width 576 and
                     // barcode size 200 give 188, and right alignment gives 376. A zero offset
                     // writes no positioning bytes.
                     if (barcodeAlignment == -2) {
                        offset = (renderer.areaWidth - barcodeSize) / 2;
                     } else if (barcodeAlignment == -3) {
                        offset = renderer.areaWidth - barcodeSize;
                     } else if (barcodeAlignment > 0) {
                        offset = renderer.toHorizontalDots(barcodeAlignment);
                     } else {
                        offset = renderer.toHorizontalDots(renderer.printer.firstOffset);
                     }

                     if (offset != 0) {
                        page.writeArray(new byte[]{27, 36, 0, 0, 27, 92, (byte)(offset % 256), (byte)(offset / 256)});
                     }

                     page.writeArray(barcode);
                     page.writeArray(new byte[]{27, 74, 0});
                  } catch (Exception e) {
                     throw new PrinterException(106, e.getMessage(), 0);
                  } finally {
                     renderer.pageMode = 0;
                     renderer.pageStarted = 0;
                  }

                  byte[] pageData = page.toByteArray();
                  this.outputBuffers.add(pageData);
                  return;
               }

               int barcodeMode = this.rotation;
               if (barcodeMode != 258 && barcodeMode != 257) {
                  int rotationMode = this.pageRotation;
                  // Unless both pageRotation and rotation are 1 or 259, the barcode is wrapped in
                  // a page block whose area width is the left margin and height the barcode size,
                  // with a direction byte for pageRotation 258 or 257.
                  if (rotationMode != 1 && rotationMode != 259 || barcodeMode != 1 && barcodeMode != 259) {
                     output.writeArray(((EscPosCommands)this.settings.transport).printModeCommand(1));
                     output.writeArray(new byte[]{27, 76});
                     output.writeArray(new byte[]{24});
                     int marginLow = marginDots % 256;
                     int marginHigh = marginDots / 256;
                     int barcodeSize = builder.barcodeSize;
                     int sizeLow = barcodeSize % 256;
                     int sizeHigh = barcodeSize / 256;
                     output.writeArray(new byte[]{27, 87, 0, 0, 0, 0, (byte)marginLow, (byte)marginHigh, (byte)sizeLow, (byte)sizeHigh});
                     if (this.pageRotation == 258) {
                        output.writeArray(new byte[]{27, 84, 3});
                     }

                     if (this.pageRotation == 257) {
                        output.writeArray(new byte[]{27, 84, 1});
                     }

                     // Feeds by the barcode height minus one line and 3 dots before the barcode,
                     // when that is positive.
                     int feed = heightDots - lineDots - 3;
                     if (feed > 0) {
                        output.writeArray(new byte[]{27, 74, (byte)feed});
                     }
                  } else {
                     // 259 is selected when either setting is 259, otherwise 1.
                     int mode = rotationMode != 259 && barcodeMode != 259 ? 1 : 259;
                     output.writeArray(((EscPosCommands)this.settings.transport).printModeCommand(mode));
                  }

                  int currentRotation = this.pageRotation;
                  if ((currentRotation == 257 || currentRotation == 258) && textMode % 48 == 1) {
                     output.writeArray(new byte[]{27, 74, (byte)(BaseConnection.parseIntList(this.widthList)[this.fontIndex] + lineDots)});
                  }

                  output.writeArray(barcode);
                  currentRotation = this.pageRotation;
                  // For pageRotation 257 or 258 the page is closed after the barcode, with an
                  // extra line feed first when text is printed.
                  if (currentRotation == 257 || currentRotation == 258) {
                     if (textMode % 48 > 0) {
                        output.writeArray(new byte[]{27, 74, (byte)lineDots});
                     }

                     output.writeArray(new byte[]{27, 74, 0});
                     output.writeArray(new byte[]{12});
                     output.writeArray(new byte[]{27, 83});
                  }

                  // Left alignment and a zero left margin are restored after every inline barcode,
                  // so following output starts from the left edge.
                  output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
                  output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(0));
                  if (this.buffering) {
                     this.addWaitTime(5, 1);
                     this.bufferedData.add(output.toByteArray());
                     return;
                  }

                  this.elapsedMillis = this.settings.calculateDelay(5, 1);
                  this.sendCommand(output.toByteArray());
                  return;
               }

               String body = String.valueOf(String.format("", Integer.valueOf(symbology), Integer.valueOf(barcodeHeight), Integer.valueOf(barcodeWidth), Integer.valueOf(textPosition))).concat(code);
               HashMap page = new HashMap();
               page.put("PrintData", new StringBuilder(String.valueOf(String.format("", Integer.valueOf(body.length())))).append(body).append("").toString());
               page.put("RecLineSpacing", this.recLineSpacing);
               this.pendingPages.add(page);
               return;
            }
         }

         throw new PrinterException(106, "Symbology not supported", 0);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void sendCommand(byte[] data) throws PrinterException {
      // When dumping is enabled, non-empty data is appended to a file in logDir whose name
      // includes a timestamp. Locking the logger keeps concurrent dumps apart, and failures there
      // never stop the send.
      FileLogger logger = this.dumpLogger;
      synchronized(logger) {
         if (logger.enabled && data != null && data.length != 0) {
            FileOutputStream stream = null;

            try {
               String stamp = new SimpleDateFormat("").format(new Date());
               stream = new FileOutputStream(new StringBuilder(String.valueOf(logger.logDir)).append("DumpData").append(stamp).append("").toString(), true);
               stream.write(data);
            } catch (Exception e) {
            } finally {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (Exception e) {
                  }
               }
            }
         }
      }

      long fixed = this.fixedWait;
      // The timeout is fixedWait when set, otherwise waitBase plus elapsedMillis. Example: 3000
      // and 1200 give 4200 ms.
      this.writeAndWait(data, true, fixed == 0L ? this.waitBase + this.elapsedMillis : fixed);
   }

   /**
    * Sends data and, when waiting, appends a reply request whose four-byte tag reappears in the
    * expected marker. It then reads until the marker arrives, a status error appears or the
    * timeout passes. Everything happens under ioLock.
    */
   public final void writeAndWait(byte[] data, boolean waitForReply, long timeout) throws PrinterException {
      synchronized(((PrinterPort)this.port).ioLock) {
         // Waiting is skipped when the port is in statusMode, unless sendWithPrefix forces it.
         boolean wait = ((PrinterPort)this.port).statusMode && !this.sendWithPrefix ? false : waitForReply;
         new SimpleDateFormat("");

         try {
            if (wait) {
               ((PrinterPort)this.port).lastStatus = 0;
               ByteWriter command = new ByteWriter();
               command.writeArray(data);
               byte[] marker;
               // With sendWithPrefix the marker is fixed and carries the same four bytes 49 to 52
               // as the request; otherwise the marker is the configured terminator.
               if (this.sendWithPrefix) {
                  command.writeArray(new byte[]{29, 40, 72});
                  command.writeArray(new byte[]{6, 0, 48, 48});
                  command.writeArray(new byte[]{49, 50, 51, 52});
                  marker = new byte[]{55, 34, 49, 50, 51, 52, 0};
               } else {
                  command.writeArray(new byte[]{29, 40, 72, 6, 0, 48, 48, 49, 50, 51, 52});
                  marker = this.terminator.getBytes();
               }

               this.sendData(command.toByteArray());
               long start = System.currentTimeMillis();
               int timeoutMillis = (int)timeout;
               Integer.toString(timeoutMillis);
               int status;

               while(true) {
                  byte[] buffer = new byte[256];
                  int read = 0;

                  try {
                     read = ((PrinterPort)this.port).read(buffer, 256);
                  } catch (PortException e) {
                  }

                  ((PrinterPort)this.port).readCount += read;

                  for(int index = 0; index < read; ++index) {
                     ((PrinterPort)this.port).readBuffer.writeByte(buffer[index]);
                  }

                  // By default all received bytes go to processBuffered and parseStatus, and
                  // result 112 means the marker is not yet seen.
                  int processLength = ((PrinterPort)this.port).readCount;
                  int statusLength = ((PrinterPort)this.port).readCount;
                  int result = 112;
                  if (((PrinterPort)this.port).readCount > 0) {
                     // look for the reply marker, scanning backwards from the end of the received data
                     search:
                     for(int position = ((PrinterPort)this.port).readCount - 1; position >= 0; --position) {
                        int matched = 0;
                        boolean partial = false;
                        boolean mismatch = false;

                        // Compares from each position toward the end. A full match finds the
                        // marker; a match that runs off the end of the data is a partial marker
                        // still arriving.
                        while(matched < marker.length && position + matched < ((PrinterPort)this.port).readCount) {
                           if (((PrinterPort)this.port).readBuffer.toByteArray()[position + matched] != marker[matched]) {
                              mismatch = true;
                              break;
                           }

                           ++matched;
                           partial = true;
                        }

                        if (!mismatch && partial) {
                           if (matched == marker.length) {
                              int after = matched + position;
                              // With bytes after the marker, the marker is cut out and the bytes
                              // before and after are kept. Example: 12 bytes with the marker at
                              // 3..9 leave 5 bytes. Only the 3 bytes before the marker are parsed
                              // for status.
                              if (((PrinterPort)this.port).readCount > after) {
                                 // drop the marker from the received data
                                 byte[] copy = ((PrinterPort)this.port).readBuffer.toByteArray().clone();
                                 ((PrinterPort)this.port).readBuffer = new ByteWriter();

                                 for(int index = 0; index < position; ++index) {
                                    ((PrinterPort)this.port).readBuffer.writeByte(copy[index]);
                                 }

                                 for(; after < copy.length; ++after) {
                                    ((PrinterPort)this.port).readBuffer.writeByte(copy[after]);
                                 }

                                 ((PrinterPort)this.port).readCount = ((PrinterPort)this.port).readBuffer.size;
                                 processLength = ((PrinterPort)this.port).readCount;
                              } else {
                                 processLength = position;
                              }

                              statusLength = position;
                              result = 0;
                              break search;
                           }

                           // A partial marker at the end is held back from processing until the
                           // next read completes it.
                           processLength = position;
                           statusLength = position;
                           break search;
                        }
                     }

                     if (processLength > 0) {
                        ((PrinterPort)this.port).processBuffered(((PrinterPort)this.port).readBuffer.toByteArray(), processLength);
                     }

                     if (statusLength > 0) {
                        status = PrinterPort.parseStatus(((PrinterPort)this.port).readBuffer.toByteArray(), statusLength)[0];
                        // A nonzero status before the marker ends the wait with that status code.
                        if (status != 0) {
                           break;
                        }
                     }
                  }

                  // Without the marker by the deadline, status stays 112 and is thrown as
                  // "Timeout".
                  if (result != 112 || System.currentTimeMillis() - start >= timeout) {
                     status = result;
                     break;
                  }
               }

               int elapsed = (int)(System.currentTimeMillis() - start);
               Integer.toString(elapsed);
               Integer.toString(timeoutMillis - elapsed);
               if (status != 0) {
                  if (status == 201) {
                     throw new PrinterException(201, "Cover open", null);
                  }

                  if (status == 203) {
                     throw new PrinterException(203, "Paper empty", null);
                  }

                  throw new PrinterException(status, "Timeout", 0);
               }
            } else {
               this.sendData(data);
            }
         } catch (PortException e) {
            int code = e.code;
            if (code == 1009) {
               throw new PrinterException(108, "The device can not perform the requested operation", 0);
            }

            if (code == 1010) {
               throw new PrinterException(112, "The device can not perform the requested operation", 0);
            }

            if (code == 201) {
               throw new PrinterException(114, 201);
            }

            if (code == 203) {
               throw new PrinterException(114, 203);
            }

            if (code == 108) {
               throw new PrinterException(108);
            }

            throw new PrinterException(111, "The device can not perform the requested operation", 0);
         }
      }
   }

   /**
    * Encodes an image as a raster command. The one-time reset prefix is added only if no text or
    * image has emitted it yet. The image is framed by alignment setup and then a return to left
    * alignment with a zero margin.
    */
   public final byte[] encodeRasterLine(CommandHandler loadedBitmap) throws PrinterException {
      ByteWriter output = new ByteWriter();

      try {
         if (!this.initialized) {
            output.writeArray(((EscPosCommands)this.settings.transport).resetFeedCommand());
            this.initialized = true;
         }

         output.writeArray(((EscPosCommands)this.settings.transport).upsideDownCommand());
         byte[] bits = loadedBitmap.encoder.sourceBits;
         int imageAlignment = loadedBitmap.alignment;
         PrinterState state = this.settings;
         int scale = state.scale;
         // For lastMode 259 the bits are aligned to the row end and reversed, and left and right
         // swap (-1 becomes right, -3 becomes left). An explicit offset is measured from the other
         // edge: margin 576 minus width 200 times scale 1 minus 50 gives 326, clamped at 0.
         if (this.lastMode == 259) {
            bits = reverseBits(shiftBits(bits, loadedBitmap.width, loadedBitmap.stride));
            if (imageAlignment == -2) {
               output.writeArray(((EscPosCommands)this.settings.transport).alignCenterCommand());
            } else if (imageAlignment == -1) {
               output.writeArray(((EscPosCommands)this.settings.transport).alignRightCommand());
            } else if (imageAlignment == -3) {
               output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
            } else {
               if (imageAlignment < 0) {
                  throw new PrinterException(106, "Alignment is invalid or too long", 0);
               }

               int margin = this.toHorizontalDots(this.marginLeft) - loadedBitmap.width * scale - imageAlignment;
               int clamped = margin < 0 ? 0 : margin;
               output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(clamped));
            }
         } else if (imageAlignment == -2) {
            output.writeArray(((EscPosCommands)state.transport).alignCenterCommand());
         } else if (imageAlignment == -1) {
            output.writeArray(((EscPosCommands)state.transport).alignLeftCommand());
         } else if (imageAlignment == -3) {
            output.writeArray(((EscPosCommands)state.transport).alignRightCommand());
         } else {
            if (imageAlignment < 0) {
               throw new PrinterException(106, "Alignment is invalid or too long", 0);
            }

            output.writeArray(((EscPosCommands)state.transport).leftMarginCommand(imageAlignment));
         }

         output.writeArray(((EscPosCommands)this.settings.transport).feedDotsCommand(0));
         PrinterDriver transport = this.settings.transport;
         output.writeArray(((EscPosCommands)transport).rasterImageCommand(bits, loadedBitmap.width, loadedBitmap.height));
         output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
         output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(0));
      } catch (PrinterException e) {
         throw e;
      } catch (Exception e) {
         throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", null);
      }

      return output.toByteArray();
   }

   /**
    * Same framing as encodeRasterLine, but alignment is done by shifting the packed bits within
    * each row. The image is turned when lastMode is 259, or when rotated is true and printMode is
    * 259.
    */
   public final byte[] encodeBitmap(CommandHandler loadedBitmap, boolean rotated) throws PrinterException {
      ByteWriter output = new ByteWriter();

      try {
         if (!this.initialized) {
            output.writeArray(((EscPosCommands)this.settings.transport).resetFeedCommand());
            this.initialized = true;
         }

         output.writeArray(((EscPosCommands)this.settings.transport).upsideDownCommand());
         byte[] bits = loadedBitmap.encoder.sourceBits;
         int imageAlignment = loadedBitmap.alignment;
         PrinterState state = this.settings;
         int scale = state.scale;
         if (this.lastMode != 259 && (!rotated || this.printMode != 259)) {
            if (imageAlignment == -2) {
               output.writeArray(((EscPosCommands)state.transport).alignCenterCommand());
               int imageWidth = loadedBitmap.width;
               int stride = loadedBitmap.stride;
               // Centering shifts by half the row padding. Example: stride 32 (256 bits) and width
               // 200 give 200 + 28 = 228, so the pixels move 28 bits right.
               int centered = imageWidth + ((stride << 3) - imageWidth) / 2;
               bits = shiftBits(bits, centered, stride);
            } else if (imageAlignment == -1) {
               output.writeArray(((EscPosCommands)state.transport).alignLeftCommand());
            } else if (imageAlignment != -3) {
               if (imageAlignment < 0) {
                  throw new PrinterException(106, "Alignment is invalid or too long", 0);
               }

               output.writeArray(((EscPosCommands)state.transport).leftMarginCommand(imageAlignment));
            } else {
               output.writeArray(((EscPosCommands)state.transport).alignRightCommand());
               // Right alignment shifts by the full padding so the pixels end at the row boundary.
               bits = shiftBits(bits, loadedBitmap.width, loadedBitmap.stride);
            }
         } else {
            // Turned images are first aligned to the row end and reversed, so their pixels start
            // at the row's left; the alignment shifts below then work on that layout.
            bits = reverseBits(shiftBits(bits, loadedBitmap.width, loadedBitmap.stride));
            if (imageAlignment == -2) {
               output.writeArray(((EscPosCommands)this.settings.transport).alignCenterCommand());
               int imageWidth = loadedBitmap.width;
               int stride = loadedBitmap.stride;
               int centered = imageWidth + ((stride << 3) - imageWidth) / 2;
               bits = shiftBits(bits, centered, stride);
            } else if (imageAlignment != -1) {
               if (imageAlignment == -3) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
               } else {
                  if (imageAlignment < 0) {
                     throw new PrinterException(106, "Alignment is invalid or too long", 0);
                  }

                  int margin = this.toHorizontalDots(this.marginLeft) - loadedBitmap.width * scale - imageAlignment;
                  int clamped = margin < 0 ? 0 : margin;
                  output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(clamped));
               }
            } else {
               output.writeArray(((EscPosCommands)this.settings.transport).alignRightCommand());
               bits = shiftBits(bits, loadedBitmap.width, loadedBitmap.stride);
            }
         }

         output.writeArray(((EscPosCommands)this.settings.transport).feedDotsCommand(0));
         PrinterDriver transport = this.settings.transport;
         output.writeArray(((EscPosCommands)transport).bitImageCommand(bits, loadedBitmap.width, loadedBitmap.height));
         output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
         output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(0));
      } catch (PrinterException e) {
         throw e;
      } catch (Exception e) {
         throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", null);
      }

      return output.toByteArray();
   }

   public final byte[] encodeGraphic(CommandHandler loadedBitmap) throws PrinterException {
      // Rows longer than 8192 bytes or more than 26208 rows are rejected with 114 and detail 206.
      if (loadedBitmap.stride <= 8192 && loadedBitmap.rows <= 26208) {
         ByteWriter output = new ByteWriter();

         try {
            if (!this.initialized) {
               output.writeArray(((EscPosCommands)this.settings.transport).resetFeedCommand());
               this.initialized = true;
            }

            output.writeArray(((EscPosCommands)this.settings.transport).upsideDownCommand());
            int imageAlignment = loadedBitmap.alignment;
            int scale = this.settings.scale;
            int marginDots = this.toHorizontalDots(this.marginLeft);
            boolean rotated;
            if (this.lastMode == 259) {
               if (imageAlignment == -2) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignCenterCommand());
               } else if (imageAlignment == -1) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignRightCommand());
               } else if (imageAlignment == -3) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
               } else {
                  if (imageAlignment < 0) {
                     throw new PrinterException(106, "Alignment is invalid or too long", 0);
                  }

                  int margin = marginDots - loadedBitmap.width * scale - imageAlignment;
                  int clamped = margin < 0 ? 0 : margin;
                  output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(clamped));
               }

               // rotated is passed to the RasterImage conversion so the graphic data matches the
               // swapped alignment codes.
               rotated = true;
            } else {
               if (imageAlignment == -2) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignCenterCommand());
               } else if (imageAlignment == -1) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
               } else if (imageAlignment == -3) {
                  output.writeArray(((EscPosCommands)this.settings.transport).alignRightCommand());
               } else {
                  if (imageAlignment < 0) {
                     throw new PrinterException(106, "Alignment is invalid or too long", 0);
                  }

                  output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(imageAlignment));
               }

               rotated = false;
            }

            output.writeArray(((EscPosCommands)this.settings.transport).feedDotsCommand(0));
            // At double density the graphic is wrapped in fixed leading and trailing commands and
            // may not exceed 393216 bytes; otherwise RasterImage's bitmap form is sent unwrapped.
            if (this.doubleDensity) {
               output.writeArray(new byte[]{29, 40, 76, 5, 0, 48, 81, 67, 76, 82});
               byte[] graphic = loadedBitmap.rasterImage.toGraphicData(imageAlignment, marginDots, rotated);
               if (graphic.length > 393216) {
                  throw new PrinterException(206, "Bitmap size is too big.", null);
               }

               output.writeArray(graphic);
               output.writeArray(new byte[]{29, 40, 76, 6, 0, 48, 85, 57, 57, 1, 1});
            } else {
               output.writeArray(loadedBitmap.rasterImage.toBitmapData(imageAlignment, marginDots, rotated));
            }

            output.writeArray(((EscPosCommands)this.settings.transport).alignLeftCommand());
            output.writeArray(((EscPosCommands)this.settings.transport).leftMarginCommand(0));
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(114, 207);
         }

         return output.toByteArray();
      } else {
         throw new PrinterException(114, 206);
      }
   }

   // Rethrows a checked exception from a method that does not declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call site, so the unchecked cast does nothing at
      // run time and the original exception, checked or not, is thrown unchanged. The
      // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
      throw (T) thrown;
   }
}
