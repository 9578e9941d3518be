/*
 * Turns an Android bitmap, or an image file decoded into one, into printer image data. A load
 * method scales the picture to an optional target width while keeping its aspect ratio. It then
 * flattens transparency onto white and packs the pixels into a bottom-up 24-bit buffer with 4-byte
 * aligned rows. That buffer goes either to the 1-bit conversion (fixed threshold or ordered
 * dither) or to the gray conversion, each of which stores a top-down result in sourceBits and its
 * row width in stride. The getters regroup the 1-bit sourceBits into column-oriented bytes: 8-row
 * bands, whole padded columns, or 24-row strips. info carries the geometry every step shares, and
 * the raster and mask results are cached after their first build.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import errors.PrinterException;

import java.util.ArrayList;

/**
 * BMP 이미지 데이터 변환 클래스
 */
public final class BmpEncoder {
    /**
     * Copied from info once the constructor's load call finishes, so width and height hold the
     * scaled size, not the size of the input bitmap.
     */
    public final int width;			    //싱크 너비
    public final int height;	        //싱크 높이
    /**
     * Bytes per output row of sourceBits, set by the conversion: ((width+31)/32)*4 for 1-bit data,
     * width for gray data, and 0 when the format is not handled.
     */
    public int stride;                  //보정된 BMP 한줄 바이트 수
    public final boolean grayscale;     //그레이 스케일
    /**
     * Read in toBinary, where false routes through toBinaryDither and true through the inline
     * weighted-gray threshold.
     */
    public final boolean dither;        //이진화 방식 (true: 단순 임계값, false: 디더링)

    /**
     * Stored top row first, unlike the bottom-up buffer the loaders build; getRasterBits,
     * getMaskBits and getStrips read it as 1-bit rows of ((width+31)/32)*4 bytes, the layout
     * toBinary produces.
     */
    public byte[] sourceBits = null;    //변환된 이미지(흑백 이진 이미지 혹은 회색톤 이미지)

    /**
     * Filled by the loaders with the scaled width and height and a format of 24; the converters
     * and getters take all their geometry from here.
     */
    public final StatusRecord info = new StatusRecord();	// 이미지 정보

	/**
	 * Built on the first getRasterBits call and returned unchanged by later calls.
	 */
	public byte[] rasterBits = null;	// rasterBits 형태의 이미지 바이트
	/**
	 * Built on the first getMaskBits call when the size limits allow it, and reused afterwards.
	 */
	public byte[] maskBits = null;      // maskBits 형태의 이미지 바이트

	/**
	 * 초기화(비트맵)
	 * @param bitmap		비트맵 데이터
	 * @param padding	    보정크기
	 * @param dither 	    이진화 방식 (true: 단순 임계값, false: 디더링)
	 * @param grayscale	    그레이 스케일
	 * @throws PrinterException 	    bmp 변환 실패
	 */
	public BmpEncoder(Bitmap bitmap, int padding, boolean dither, boolean grayscale) throws PrinterException {
        // The flags must be set before loading, because the load methods end by calling toBinary
        // or toGrayscale, which read them.
        this.dither = dither;
        this.grayscale = grayscale;
		loadBitmap(bitmap, padding);
		// info is only populated inside the load call, so the final size fields can only be copied
		// after it returns.
		width = info.width;
		height = info.height;
	}

	/**
	 * 초기화(파일)
     * @param padding	    보정크기
     * @param dither 	    이진화 방식 (true: 단순 임계값, false: 디더링)
     * @param grayscale	    그레이 스케일
	 * @param fileName		파일 경로
	 * @throws PrinterException     bmp 변환 실패
	 */
	public BmpEncoder(String fileName, int padding,  boolean dither, boolean grayscale) throws PrinterException {
        // Same ordering as the bitmap constructor: flags first, then the load, then the size
        // copied out of info.
        this.dither = dither;
        this.grayscale = grayscale;
		loadFile(padding, fileName);
		width = info.width;
		height = info.height;
	}

    /**
     * Errors are mapped to PrinterException: one raised inside is rethrown as is, out-of-memory
     * becomes 206, and any other exception becomes 106.
     */
    public final void loadBitmap(Bitmap bitmap, int padding) throws PrinterException {
        Bitmap resizeBitmap = null;
        int rawSize;
        byte[] bytes;
        try {
            // 사이즈를 알아본다.
            int bmp_w = bitmap.getWidth();
            int bmp_h = bitmap.getHeight();
            // 실제적용
            int rw = bmp_w;
            int rh = bmp_h;
            // A positive padding sets the output width and scales the height by the same ratio
            // with integer division; for example, 400x300 with padding 200 gives 200x150. A result
            // of 0 is raised to 1 so the scaled bitmap is never empty.
            if(padding > 0){
                rw = padding;
                rh = bmp_h * rw / bmp_w;
                if (rh == 0) {
                    rh = 1;
                }
            }
            int m_nBMPWidth = bitmap.getWidth();
            int m_nBMPHeight= bitmap.getHeight();
            Matrix matrix = new Matrix();
            // With padding 0 both factors are 1, and the copy keeps the original size.
            float scaleX = ((float)rw)/ m_nBMPWidth;
            float scaleY = ((float)rh)/ m_nBMPHeight;
            matrix.postScale(scaleX, scaleY);
            try {
                resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,m_nBMPWidth, m_nBMPHeight, matrix, true);
            } catch (OutOfMemoryError err) {
                // On out-of-memory, one garbage collection is requested and the copy is retried
                // once; a second failure reaches the outer catch and becomes error 206.
                System.gc();
                resizeBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, m_nBMPWidth, m_nBMPHeight,
                        matrix, true);
            }

            if (resizeBitmap != null) {
                bmp_w = resizeBitmap.getWidth();
                bmp_h = resizeBitmap.getHeight();
                {
                    int format = 24;
                    this.info.width = bmp_w;
                    this.info.height = bmp_h;
                    this.info.format = 24;
                    // Row bytes at 3 bytes per pixel, rounded up to a multiple of 4. For example,
                    // width 5 gives (120+31)/32 = 4 words, or 16 bytes: 15 bytes of pixel data and
                    // 1 padding byte left at zero.
                    rawSize = ((((bmp_w * format) + 31) / 32) << 2);
                    bytes = new byte[rawSize * bmp_h];
                    int[] pixels	= new int[bmp_w * bmp_h];
                    int alpha;
                    int red;
                    int blue;
                    int green;
                    int dst;
                    // getPixels fills packed ARGB ints row by row, with a row stride of bmp_w.
                    resizeBitmap.getPixels(pixels, 0, bmp_w, 0, 0, bmp_w, bmp_h);

                    for (int y = 0; y < bmp_h; y++) {
                        for (int x = 0; x < bmp_w; x++) {
                            // 색을 각각 분리한다.
                            int current = pixels[(y * bmp_w + x)];
                            alpha = ((current >>> 24) & 0xff);
                            // Rows are written bottom-up, so source row y lands in buffer row
                            // bmp_h-y-1, and the converters flip them back. Within a pixel the
                            // bytes go blue, green, red.
                            dst = (((bmp_h - y - 1) * rawSize) + (x * 3));
                            red = ((current >> 16) & 0xff);
                            blue = (current & 0xff);
                            green = ((current >> 8) & 0xff);
                            // Each channel is composited over white as c*alpha/255 + (255-alpha).
                            // Alpha 0 gives 255 for any colour, alpha 255 keeps c, and alpha 128
                            // with c 0 gives 0 + 127 = 127.
                            bytes[dst + 0] = (byte) (((blue  * alpha) / 255) + ((255 - alpha) * 1));
                            bytes[dst + 1] = (byte) (((green * alpha) / 255) + ((255 - alpha) * 1));
                            bytes[dst + 2] = (byte) (((red   * alpha) / 255) + ((255 - alpha) * 1));
                        }
                    }
                }
            } else {
                throw new PrinterException(207, "createBitmap errort.", null);
            }
        }
        catch(PrinterException e) { throw e; }
        catch(OutOfMemoryError e) { throw new PrinterException(206, "Bitmap size is too big.", null); }
        catch(Exception e) { throw new PrinterException(106); }
        finally {
            // createBitmap may return the source object itself, so only a distinct copy is
            // recycled; the caller's bitmap is not touched.
            if(resizeBitmap != null && !resizeBitmap.equals(bitmap)) resizeBitmap.recycle();
        }
        try {
            // The conversion runs outside the first try block, so any failure in it is reported as
            // error 106.
            if(!grayscale){
                this.sourceBits = this.toBinary(bytes, rawSize);
            } else {
                this.sourceBits = this.toGrayscale(bytes, rawSize);
            }
        }
        catch(OutOfMemoryError e) { throw new PrinterException(106); }
        catch(Exception e) { throw new PrinterException(106); }
    }

    /**
     * Same pipeline as loadBitmap, except that the bitmap is decoded from the file here and owned
     * by this method, so it is recycled together with its scaled copy.
     */
    public final void loadFile(int padding, String fileName) throws PrinterException {
        Bitmap bitmap = null;
        Bitmap resizeBitmap = null;
        int rawSize;
        byte[] bytes;
        try {
            // 사이즈를 알아본다.
            int bmp_w = 0;
            int bmp_h = 0;
            // 원본
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only decode reads the size without allocating pixels; a negative outWidth
            // or outHeight means the file could not be decoded and is rejected as error 207.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            bmp_w = options.outWidth;
            bmp_h = options.outHeight;
            if (bmp_w < 0 || bmp_h < 0) {
                throw new PrinterException(207, "unsupported format.", null);
            }
            // 실제적용
            int rw = bmp_w;
            int rh = bmp_h;
            if(padding > 0){
                rw = padding;
                rh = bmp_h * rw / bmp_w;
                if (rh == 0) {
                    rh = 1;
                }
            }
            // The second pass reuses the options object with bounds-only mode turned off and
            // decodes the full image at sample size 1.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            bitmap = BitmapFactory.decodeFile(fileName, options);
            if (bitmap == null) {
                throw new PrinterException(207, "unsupported format.", null);
            }
            {
                int m_nBMPWidth = bitmap.getWidth();
                int m_nBMPHeight= bitmap.getHeight();
                Matrix matrix = new Matrix();
                float scaleX = ((float)rw)/ m_nBMPWidth;
                float scaleY = ((float)rh)/ m_nBMPHeight;
                matrix.postScale(scaleX, scaleY);
                try {
                    resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,m_nBMPWidth, m_nBMPHeight, matrix, true);
                } catch (OutOfMemoryError err) {
                    System.gc();
                    resizeBitmap = Bitmap.createBitmap(
                            bitmap, 0, 0, m_nBMPWidth, m_nBMPHeight,
                            matrix, true);
                }

                if (resizeBitmap != null) {
                    bmp_w = resizeBitmap.getWidth();
                    bmp_h = resizeBitmap.getHeight();
                    {
                        int format = 24;
                        this.info.width = bmp_w;
                        this.info.height = bmp_h;
                        this.info.format = 24;
                        rawSize = ((((bmp_w * format) + 31) / 32) << 2);
                        bytes = new byte[rawSize * bmp_h];
                        int[] pixels	= new int[bmp_w * bmp_h];
                        int alpha;
                        int red;
                        int blue;
                        int green;
                        int dst;
                        resizeBitmap.getPixels(pixels, 0, bmp_w, 0, 0, bmp_w, bmp_h);

                        for (int y = 0; y < bmp_h; y++) {
                            for (int x = 0; x < bmp_w; x++) {
                                // 색을 각각 분리한다.
                                int current = pixels[(y * bmp_w + x)];
                                alpha = ((current >>> 24) & 0xff);
                                // Same bottom-up, blue-first layout as loadBitmap, so the
                                // converters treat both sources alike.
                                dst = (((bmp_h - y - 1) * rawSize) + (x * 3));
                                red = ((current >> 16) & 0xff);
                                blue = (current & 0xff);
                                green = ((current >> 8) & 0xff);
                                bytes[dst + 0] = (byte) (((blue  * alpha) / 255) + ((255 - alpha) * 1));
                                bytes[dst + 1] = (byte) (((green * alpha) / 255) + ((255 - alpha) * 1));
                                bytes[dst + 2] = (byte) (((red   * alpha) / 255) + ((255 - alpha) * 1));
                            }
                        }
                    }
                } else {
                    throw new PrinterException(207, "createBitmap errort.", null);
                }
            }
        }
        catch(PrinterException e) { throw e; }
        catch(OutOfMemoryError e) { throw new PrinterException(206, "Bitmap size is too big.", null); }
        catch(Exception e) { throw new PrinterException(106); }
        finally {
            // Both bitmaps are local to this method and are freed here whether decoding succeeded
            // or not.
            if (bitmap != null) bitmap.recycle();
            if (resizeBitmap != null) resizeBitmap.recycle();
        }
        try {
            if(!grayscale){
                this.sourceBits = this.toBinary(bytes, rawSize);
            } else {
                this.sourceBits = this.toGrayscale(bytes, rawSize);
            }
        }
        catch(OutOfMemoryError e) { throw new PrinterException(106); }
        catch(Exception e) { throw new PrinterException(106); }
    }

	/**
	 * BMP파일을 흑백(1)으로 변환.
	 * @param buffer	원본(빈공간 보정 포함) 바이트 버퍼.
	 * @param lineByte	buffer 가로 1줄 bype 수.
	 * @return 흑백(1) 범위로 조정된 byte 버퍼.<br>
	 * 이미지파일 형식을 식별할 수 없을 시, 빈 배열을 반환.
	 */
	public final byte[] toBinary(byte[] buffer, int lineByte) {
        byte[] bufBinary = null;
        // dither false sends the work to toBinaryDither; the inline path below runs when dither is
        // true.
        if (!this.dither) {
            bufBinary = toBinaryDither(buffer, lineByte);
        } else {
            StatusRecord ImageHeader = this.info;
            // purifyLineByte is the pixel data in one source row and indent is the padding after
            // it; width 5 gives 15 and 1 for a 16-byte row.
            int purifyLineByte = ImageHeader.width * ImageHeader.format / 8;  //소스 이미지 byte수.
            // Output rows hold one bit per pixel, padded to 4 bytes: width 5 gives 4 bytes and
            // width 33 gives 8.
            int bufLineByte = ((ImageHeader.width + 31) / 32) << 2;	          //버퍼 이미지 byte수(여백보정).
            int indent = lineByte - purifyLineByte;									    //버퍼에서 여백치기 위해 필요.
            int convertWeight = 0;                                                      //회색조 변환 가중치 이진
            // Only 24-bit input is packed here; any other format leaves stride 0 and returns an
            // empty array.
            if (ImageHeader.format == 24) {
                int divID = ImageHeader.format / 8;
                this.stride = bufLineByte;
                bufBinary = new byte[bufLineByte * ImageHeader.height];
                int selectByte = 0;
                int binPoint = 0;
                int srcPoint = 0;
                long cnt = 0;

                try {
                    for (int h = 1; h <= ImageHeader.height; h++) {
                        selectByte = 0;
                        // h counts from 1: buffer row h-1 is read and written to output row
                        // height-h, so the result comes out top row first.
                        binPoint = (ImageHeader.height - h) * bufLineByte;
                        srcPoint = (h - 1) * lineByte;
                        cnt = 0;
                        // Each w step fills one output byte, with the leftmost pixel in the most
                        // significant bit; the bit loop also stops once srcPoint reaches the end
                        // of the source row.
                        for (int w = 0; w < ImageHeader.width; w += 8) {
                            bufBinary[selectByte + binPoint] = 0x00;
                            //1비트 단위 조합
                            for(int bit = 7; bit >= 0 && srcPoint < (h * lineByte); bit--) {
                                // Once the data part of the row has been consumed, the padding
                                // bytes are skipped and the bit is left white.
                                if (indent != 0 && cnt + indent >= lineByte) {
                                    // 255510 equals 255 times the weight total of 1002, the sum a
                                    // white pixel would give, so it stays above the threshold and
                                    // the bit stays clear.
                                    convertWeight = 255510;
                                    srcPoint += indent;
                                } else {
                                    int rightMask		=	(buffer[srcPoint + 2] & 0xff);          //red
                                    int centerMask 	    = 	(buffer[srcPoint + 1] & 0xff);			//greed
                                    int leftMask		=	(buffer[srcPoint] & 0xff);				//blue
                                    // Sums range from 0 to 255510, and below 128000 the pixel
                                    // counts as dark and its bit is set. For example, red 200,
                                    // green 100, blue 50 gives 59800+58900+5700 = 124400, which is
                                    // set; a gray of 128 on all channels gives 128256, which stays
                                    // clear.
                                    convertWeight = centerMask * 589 + rightMask * 299 + leftMask * 114;//그레이 가중치 법.
                                    srcPoint += 3;
                                }
                                //이진
                                bufBinary[selectByte + binPoint] |=
                                        new Integer(convertWeight < 128000? 0x01 << bit : 0x00).byteValue(); 		    //그레이 가중치 법.
                                // cnt counts source bytes used in the row, three per pixel, so the
                                // padding branch fires exactly when the pixel data runs out.
                                cnt += divID;
                            }
                            selectByte++;
                        }
                    }
                } catch (Exception e) {}
            } else {
                this.stride = 0;
                bufBinary = new byte[0];
            }
        }
        return bufBinary;
	}

    //디더링하기
    private byte[] toBinaryDither(byte[] buffer, int lineByte) {
        StatusRecord ImageHeader = this.info;
        int purifyLineByte = ImageHeader.width * ImageHeader.format / 8;  //소스 이미지 byte수.
        int bufLineByte = ((ImageHeader.width + 31) / 32) << 2;	          //버퍼 이미지 byte수(여백보정).
        int indent = lineByte - purifyLineByte;									    //버퍼에서 여백치기 위해 필요.
        // All four formats are accepted, but both loaders record 24. For format 8, the exception
        // thrown below is caught at the end of this method and the buffer is returned as filled so
        // far.
        if (ImageHeader.format == 8	||
                ImageHeader.format == 16	||
                ImageHeader.format == 24	||
                ImageHeader.format == 32) {
            int divID = ImageHeader.format / 8;
            this.stride = bufLineByte;
            byte[] bufBinary = new byte[bufLineByte * ImageHeader.height];
            int selectByte = 0;
            int binPoint = 0;
            int binValue = 0;
            int srcPoint = 0;
            long cnt = 0;
            try {
                // A 4x4 threshold matrix with entries 0 to 15; each entry is multiplied by 16 and
                // offset by 8, giving thresholds from 8 to 248.
                int[] ordered = {10, 4, 6, 8,
                        12, 0, 2, 14,
                        7, 9, 11, 5,
                        3, 15, 13, 1};

                double gray = 0;
                for (int h = 1; h <= ImageHeader.height; h++) {
                    selectByte = 0;
                    binPoint = (ImageHeader.height - h) * bufLineByte;
                    srcPoint = (h - 1) * lineByte;
                    cnt = 0;
                    for (int w = 0; w < ImageHeader.width; w += 8) {
                        bufBinary[selectByte + binPoint] = 0x00;
                        //1비트 단위 조합
                        for(int bit = 7; bit >= 0 && srcPoint < (h * lineByte); bit--) {
                            binValue = 0;
                            // Same end-of-row padding test as in toBinary: once cnt reaches the
                            // pixel data size, srcPoint jumps to the next row and ends the bit
                            // loop.
                            if (indent != 0 && cnt + indent >= lineByte) {
                                binValue = 0xff;
                                gray = 0xff;
                                srcPoint += indent;
                            } else {
                                switch (ImageHeader.format) {
                                    case 8: {
                                        // 8비트 이미지는 지원하지 않는다.
                                        throw new PrinterException(207,
                                                "The specifed file is either not a bitmap file, or it is an unsupported format.",
                                                null);
                                    }
                                    case 16: {
                                        // For 16-bit data, binValue is the OR of the pixel's two
                                        // bytes, compared below against 232 after masking.
                                        binValue = (int)new Integer (buffer[srcPoint++] |	//하위비트 논리합.
                                                buffer[srcPoint++]).byteValue();			//상위비트 논리합.
                                        break;
                                    }
                                    case 24: {
                                        int rightMask		=	(buffer[srcPoint + 2] & 0xff);          //red
                                        int centerMask 	    = 	(buffer[srcPoint + 1] & 0xff);			//greed
                                        int leftMask		=	(buffer[srcPoint] & 0xff);				//blue
                                        double Ri = (double) (rightMask);
                                        double Gi = (double) (centerMask);
                                        double Bi = (double) (leftMask);
                                        double gamma = 2.2;
                                        // Gamma-weighted luminance: each channel is raised to 2.2,
                                        // the weights (which sum to 1) are applied, and the 1/2.2
                                        // root brings the result back to 0..255. White gives about
                                        // 255 and black gives 0.
                                        gray = Math.pow(0.222015 * Math.pow(Ri, gamma) + 0.706655 * Math.pow(Gi, gamma) + 0.07133 * Math.pow(Bi, gamma), 1 / gamma);
                                        srcPoint += 3;
                                        break;
                                    }
                                    case 32: {
                                        binValue = (int)new Integer (buffer[srcPoint++] |	//하위비트(B) 논리합.
                                                buffer[srcPoint++] |					        //하위비트(G) 논리합.
                                                buffer[srcPoint++] |					        //하위비트(R) 논리합.
                                                buffer[srcPoint++]).byteValue();			        //Alpha.
                                        break;
                                    }
                                }
                            }
                            // For 24-bit data, the threshold is picked by output row mod 4 and
                            // pixel column mod 4, and the bit is set when gray falls below it. For
                            // example, an entry of 0 darkens only pixels with gray < 8. Other
                            // formats use a fixed limit of 232 on binValue. Padding sets binValue
                            // and gray to 0xff, so padding never darkens.
                            binValue = new Integer(ImageHeader.format == 24? (ordered[((ImageHeader.height - h) % 4) * 4 + ((w + (7 - bit)) % 4)] << 4) + 8 > gray? 0x01 << bit : 0x00 : (binValue & 0xff) < 232? 0x01 << bit : 0x00).byteValue();
                            bufBinary[selectByte + binPoint] |= binValue;
                            cnt += divID;
                        }
                        selectByte++;
                    }
                }
                // Rows come out top-down with the same stride as the inline threshold path, so the
                // getters read either result the same way.
                return bufBinary;
            } catch (Exception e) {
                return bufBinary;
            }
        }
        // Unsupported formats clear stride and yield an empty array.
        this.stride = 0;
        return new byte[0];
    }

    /**
     * 회색 이미지로 변환
     * @param buffer 시작버퍼.
     * @param lineByte buffer 가로 1줄의 byte수.
     * @return 보정된 byte[] 버퍼, 회색 이미지.<br>
     * 이미지 형식이 24/32bit가 아닐 시, null 값을 반환.
     */
    public final byte[] toGrayscale(byte[] buffer, int lineByte) {
        StatusRecord ImageHeader = this.info;
        int width = ImageHeader.width;
        int height = ImageHeader.height;
        int curpos;
        int selpos;
        int divID = ImageHeader.format / 8;
        // Steps format/8 bytes per pixel, so 32-bit rows would use 4 bytes each; both loaders
        // supply 24-bit rows.
        if (ImageHeader.format == 24 || ImageHeader.format == 32) {
            byte[] buf = new byte[width * height];

            for (int h = 1; h <= height; h++) {
                // Same flip as the binary path: buffer row h-1 becomes output row height-h, one
                // byte per pixel with no padding.
                curpos = (height - h) * width;
                selpos = (h - 1) * lineByte;
                for (int w = 0; w < width; w++) {
                    int rightMask		=	(buffer[selpos + 2] & 0xff);          //red
                    int centerMask 	    = 	(buffer[selpos + 1] & 0xff);			//greed
                    int leftMask		=	(buffer[selpos] & 0xff);				//blue
                    // The weights sum to about 1, so white maps to about 255. The byte cast
                    // truncates the float, and values above 127 read back negative unless masked
                    // with 0xff.
                    float convertWeight = leftMask * 0.114478F + (centerMask * 0.586611F + rightMask * 0.298912F);//그레이 가중치 법.
                    buf[w + curpos] = (byte)(convertWeight);
                    selpos += divID;
                }
            }
            this.stride = width;    //그레이는 가로바이트 수 보정이 필요없다.
            return buf;
        } else {
            this.stride = 0;
            return null;
        }
    }

    /**
     * rasterBits형태 이미지 가져오기.
     * @return rasterBits 이미지.
     * @throws PrinterException     bmp 변환 실패
     */
    public final byte[] getRasterBits() throws PrinterException {

        // Built once and cached. Any failure, including a missing sourceBits, is reported as error
        // 106.
        if (this.rasterBits == null) {
            try {
                StatusRecord ImageHeader = this.info;
                // bString_size is the number of bytes per pixel row and noOfLine the number of
                // 8-row bands, rounded up. The result has one byte per pixel column per band; for
                // example, width 20 and height 10 give 3 and 2, or 3*8*2 = 48 bytes.
                int bString_size = (ImageHeader.width + 7) / 8;
                int noOfLine = (ImageHeader.height + 7) / 8;
                // Row stride of sourceBits as toBinary lays it out, used to step down one pixel
                // row.
                int oldrasterSize = ((((ImageHeader.width + 31) / 32) << 2));	//버퍼 이미지 byte수(여백보정).
                int octet = 0;
                int offset = 0;
                int point = 0;
                int SizeRaster = noOfLine * bString_size << 3;
                byte[] p_raster = new byte[SizeRaster];

                String binary = "";
                String temp = "";

                // The loop order makes the output column-major: for pixel column a*8+b, the bytes
                // for bands 0..noOfLine-1 follow one another.
                for (int a = 0; a < bString_size; a++)
                {
                    for (int b = 0; b < 8; b++)
                    {
                        for (int c = 0; c < noOfLine; c++)
                        {
                            binary = new String("");

                            for (int d = 0; d < 8; d++)
                            {
                                // offset addresses byte column a in pixel row c*8+d; rows past the
                                // end of sourceBits contribute no digit.
                                offset = ((a) + ((c << 3) * oldrasterSize) + (d * oldrasterSize));
                                octet = 0;

                                if (this.sourceBits.length > offset)
                                {
                                    octet = this.sourceBits[offset] & 0xFF; //rasterBits잘라내기 위해 이진으로 분리한 이미지

                                    temp = Integer.toBinaryString(octet);
                                    temp = String.format("%08d", Integer.parseInt(temp));

                                    int bitPoint = 0;

                                    // Picks bit b of the source byte, counting from the most
                                    // significant bit, which is pixel column a*8+b.
                                    switch (b) {
                                        case 0: { bitPoint |= 0x80; break; }
                                        case 1: { bitPoint |= 0x40; break; }
                                        case 2: { bitPoint |= 0x20; break; }
                                        case 3: { bitPoint |= 0x10; break; }
                                        case 4: { bitPoint |= 0x08; break; }
                                        case 5: { bitPoint |= 0x04; break; }
                                        case 6: { bitPoint |= 0x02; break; }
                                        case 7: { bitPoint |= 0x01; break; }
                                    }
                                    // Digits are appended top row first, so the top pixel of the
                                    // band becomes the most significant bit.
                                    if ((octet & bitPoint) == bitPoint) binary += "1";
                                    else binary += "0";
                                }
                            }

                            // Rows missing at the bottom of the last band become 0 digits on the
                            // right, leaving the low bits clear; height 10 leaves 6 such bits in
                            // band 1.
                            while (binary.length() < 8) { binary += "0"; }
                            octet = Integer.parseInt(binary, 2);
                            p_raster[point++] = (byte) octet;
                        }
                    }
                }
                this.rasterBits = p_raster;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new PrinterException(106);
            }
        }

        return this.rasterBits;
    }
    /**
     * maskBits형태 이미지 가져오기.
     * @return maskBits형태 이미지.
     * @throws PrinterException     bmp 변환 실패
     */
    public final byte[] getMaskBits() throws PrinterException {
        // Produces each pixel column as a run of rawSize bytes, top rows first. A missing
        // sourceBits leaves maskBits null.
        if (this.maskBits == null) {
            StatusRecord ImageHeader = this.info;
            int width = ImageHeader.width;
            int height = ImageHeader.height;
            // Here rawSize is the column height in bytes, rounded up to a multiple of 4: height 20
            // gives 4 bytes covering 32 rows, and the last 12 rows read as 0.
            int rawSize = (((height + 31) / 32) << 2);
            int dwordAlign	= ((width + 31) / 32);
            int maccum 		= 0;
            int offset 		= 0;
            int pointX 		= 0;
            int pointY 		= 0;
            int dest;
            int docsize;
            int bwidth;
            try {
                //DWORD align으로 결과를 구한다.
                dwordAlign <<= 2;	// bytesPerWord
                dest = 0;
                if (this.sourceBits != null) {
                    bwidth = (width + 7) / 8;
                    // The result holds bwidth*8 columns of rawSize bytes, so any columns past
                    // width stay zero.
                    dest = (bwidth * rawSize);
                    int aug = dest << 3;

                    docsize = aug & 0xffffffff;

                    byte[] result = new byte[docsize];

                    // Conversion happens only within these bounds: at most 255 row bytes, 48
                    // column bytes (384 rows) and 1536 bytes for dest. Outside them maskBits stays
                    // null and null is returned.
                    if (bwidth <= 0xff
                            && rawSize <= 0x30
                            && dest <= 0x600)
                    {
                        int checkbit = 0x80;
                        int column = 0;     // 현재 읽는 소스 byte 열

                        // pointY walks the pixel columns; checkbit and column locate that pixel's
                        // bit in every source row, moving one bit right per column and on to the
                        // next byte after 8 columns.
                        for (pointY = 0; pointY < width; pointY++)
                        {

                            maccum = 0;
                            offset = 0;
                            for (pointX = 0; pointX < rawSize; pointX++)
                            {
                                maccum = 0;

                                for (int bit = 7; bit >= 0; bit--)
                                {
                                    // offset is the source row; rows at or past height read as 0.
                                    int test = dwordAlign * offset + column;

                                    test = (offset < height)
                                            && (test < this.sourceBits.length) ?
                                            ((this.sourceBits[test] & 0xff & checkbit) != 0 ?
                                                    (int)1 << bit : (int)0) : 0;

                                    maccum += test;

                                    offset += 1;
                                }

                                // Column pointY occupies rawSize consecutive bytes, with the top
                                // row in the most significant bit of the first byte.
                                int index = rawSize * pointY + pointX;

                                if (index < aug)
                                    result[index] = (byte)maccum;
                            }
                            checkbit /= 2;
                            if (checkbit <= 0)
                            {
                                checkbit = 0x80;
                                column++;
                            }
                        }
                        this.maskBits = result;
                    }
                }
            } catch(Exception e){ throw new PrinterException(106); }
        }
        return this.maskBits;
    }


    /**
     * terminalBits형태 이미지 가져오기.
     * @return 24도트 높이 단위로 자른 이미지 목록.
     * @throws PrinterException     bmp 변환 실패
     */
    public final ArrayList getStrips() throws PrinterException {
        StatusRecord ImageHeader = this.info;
        int width = ImageHeader.width;
        int height = ImageHeader.height;
        // rawSize is the 1-bit source stride from toBinary.
        int rawSize = (((width + 31) / 32) << 2);
        ArrayList result = new ArrayList();

        int maccum 		= 0;
        int offset 		= 0;
        int pointX 		= 0;

        // Throws 106 before doing any work if no conversion result has been stored.
        if (this.sourceBits == null) {
            throw new PrinterException(106);
        }

        try {
            // 가로는 최대 255 * 8 도트, 한 줄은 24도트(3 byte) 높이
            int w = width <= 255 * 8 ? width : 255 * 8;
            // Three bytes per column, for 24 rows: width 100 gives (107/8) = 13, times 3, times 8
            // = 312 bytes per strip.
            int current_bw = (w + 7) / 8 * 3 << 3;

            int checkbit = 0x80;
            // One strip per 24 rows, rounded up: height 50 gives strips starting at rows 0, 24 and
            // 48, and the last strip holds rows 48 and 49 with the rest zero.
            for (int h = 0; h < height; h += 24) {
                byte[] buff = new byte[current_bw];
                for(pointX = 0; pointX < width; pointX++) {
                    // checkbit restarts at the leftmost bit every 8 pixels, in step with pointX/8
                    // as the byte column.
                    if (pointX % 8 == 0) checkbit = 0x80;
                    offset = h;
                    for (int y = 0; y < 3; y++) {
                        maccum = 0;
                        for (int bit = 7; bit >= 0; bit--) {
                            int test = (rawSize * offset + (pointX / 8));
                            test = ((offset < height)) && (test < this.sourceBits.length)?
                                    ((this.sourceBits[test] & 0xff & checkbit) != 0 ?
                                            (int)1 << bit: (int) 0) : 0;
                            maccum += test;
                            offset++;
                        }
                        // Column pointX stores its three bytes at pointX*3 to pointX*3+2, top 8
                        // rows first, each with its top row in the most significant bit.
                        int blet = (pointX * 3 + y);
                        if (blet < buff.length) buff[blet] = (byte)maccum;
                    }
                    checkbit /= 2;
                }
                // Strips are added in order from the top of the image, each as its own byte array.
                result.add(buff);
            }
            return result;
        } catch(Exception e){ throw new PrinterException(106); }
    }
}
