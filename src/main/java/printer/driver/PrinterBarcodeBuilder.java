/*
 * Turns barcode and two-dimensional code requests into printer command bytes that start with byte
 * 29 (ASCII GS), and for one call also queries the printer over a PrinterPort. buildBarcode checks
 * height, module width, text position and font, and writes a setting command for each. It then
 * runs a validator chosen by symbology, which yields the data bytes and a command byte; both go
 * into the reused four-byte header ahead of the data. Validators fill the public counters
 * extendedCharCount and codeSetChanges, which the width estimate reads into barcodeSize.
 * requestQrCodeSize writes a store-and-query sequence, parses two numbers from the printer's text
 * reply and stores them in barcodeSize and responseCount.
 */
package printer.driver;

import errors.PrinterException;
import port.PortException;
import port.PrinterPort;
import java.util.Vector;

/**
 * Keeps per-instance state: calls overwrite the header and counters, and callers read them back
 * afterwards. A field that a call does not touch keeps whatever an earlier call left in it.
 */
public final class PrinterBarcodeBuilder {
  /**
   * Bytes 29 and 107 never change; buildBarcode overwrites index 2 with the symbology command byte
   * and index 3 with the data length each time it succeeds.
   */
  public final byte[] header;
  public final PrinterPort connection;
  /**
   * Gates symbologies 131, 132, 135 and 136; when false they throw PrinterException 106 with no
   * message.
   */
  public final boolean extendedSymbologies;
  /**
   * Set only by the case 110/123 scan, which counts code set selections, counted escapes and each
   * ordinary data byte; the case 110 width estimate reads it.
   */
  public int codeSetChanges = 0;
  /**
   * Reset at the start of each buildBarcode and raised by the case 107 and 109 scans and by
   * encodeAscii; the 107 and 109 width estimates read it.
   */
  public int extendedCharCount = 0;
  /**
   * Holds either the dot-width estimate from buildBarcode or the first number parsed from the
   * printer reply in requestQrCodeSize.
   */
  public int barcodeSize = 0;
  /**
   * Second number parsed from the printer reply; only requestQrCodeSize writes it.
   */
  public int responseCount = 0;

  public PrinterBarcodeBuilder(PrinterPort port, boolean extendedSymbologies) {
    this.header = new byte[]{29, 107, 0, 0};
    this.connection = port;
    this.extendedSymbologies = extendedSymbologies;
  }

  /**
   * Never returns normally: every branch throws PrinterException 106. A moduleWidth outside 2 to 8
   * gives the width message; otherwise an ecLevel within 2 to 8 gives the ECLevel message;
   * otherwise, for example moduleWidth 4 and ecLevel 0, it gives the StepHeight message. data and
   * dataLength are not read.
   */
  public static byte[] checkParameters(byte[] data, int dataLength, int moduleWidth, int ecLevel) throws PrinterException {
    if(2 > moduleWidth || 8 < moduleWidth) {
      throw new PrinterException(106, "Invalid Barcode ImoduleWidth specified", 0);
    } else if(2 <= ecLevel && 8 >= ecLevel) {
      throw new PrinterException(106, "Invalid Barcode ECLevel specified", 0);
    } else {
      throw new PrinterException(106, "Invalid Barcode StepHeight specified", 0);
    }
  }

  /**
   * Writes four GS ( k commands in a fixed order: store the data, set the module size, set the
   * error correction level, then print the stored symbol. The length field is built from
   * dataLength rather than data.length, so the two must agree.
   */
  public static byte[] buildQrCode(byte[] data, int dataLength, int moduleWidth, int ecLevel) throws PrinterException {
    ByteWriter writer = new ByteWriter();
    // Module width must be 1 to 16, and ecLevel 48 to 51 (the ASCII digits '0' to '3'); ecLevel is
    // passed through unchanged as the level byte.
    if(0 >= moduleWidth || 16 < moduleWidth) {
      throw new PrinterException(106, "Invalid Barcode Width specified", 0);
    } else if(48 > ecLevel || 51 < ecLevel) {
      throw new PrinterException(106, "Invalid Barcode ECLevel specified", 0);
    } else {
      // The length counts the data plus the three bytes 49 80 48 and is split low byte first:
      // dataLength 300 gives 303, so the low byte is 47 and the high byte 1.
      byte[] command = new byte[]{29, 40, 107, (byte)((dataLength + 3) % 256), (byte)((dataLength + 3) / 256), 49, 80, 48};
      writer.writeArray(command);
      writer.writeArray(data);
      // Function 67 sets the module size, 69 the error correction level, and 81 with 48 prints
      // what was stored first.
      command = new byte[]{29, 40, 107, 3, 0, 49, 67, (byte)moduleWidth};
      writer.writeArray(command);
      command = new byte[]{29, 40, 107, 3, 0, 49, 69, (byte)ecLevel};
      writer.writeArray(command);
      command = new byte[]{29, 40, 107, 3, 0, 49, 81, 48};
      writer.writeArray(command);
      return writer.toByteArray();
    }
  }

  /**
   * Takes the bytes of text in the platform default charset and accepts them only if each one is
   * an ASCII digit. The result holds the same digits in order: "0123" yields 48 49 50 51. An empty
   * string yields an empty array, and callers enforce their own length rules. Being static, it
   * changes no counters.
   */
  public static byte[] encodeNumeric(String text) throws PrinterException {
    Vector digits = new Vector();
    Vector parts = new Vector();
    byte[] bytes = text.getBytes();
    int length = 0;
    if(bytes != null) {
      parts.addElement(bytes);
      length = bytes.length;
    }

    byte[] source = new byte[length];
    int offset = 0;
    for(int i = 0; i < parts.size(); ++i) {
      byte[] part = (byte[])parts.elementAt(i);
      for(int j = 0; j < part.length; ++j) {
        source[offset++] = part[j];
      }
    }

    int count = 0;
    for(int i = 0; i < source.length; ++i) {
      // Any other byte fails, including a non-ASCII byte, which a Java byte reads as negative.
      if(source[i] < 48 || source[i] > 57) {
        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
      }

      digits.addElement(new byte[]{source[i]});
      ++count;
    }

    byte[] result = new byte[count];
    offset = 0;
    for(int i = 0; i < digits.size(); ++i) {
      byte[] part = (byte[])digits.elementAt(i);
      for(int j = 0; j < part.length; ++j) {
        result[offset++] = part[j];
      }
    }

    return result;
  }

  /**
   * Output is GS h height, GS w width, GS H position, GS f font, then the header and the data.
   * Example: height 80, width 3, position 2, font 0, symbology 103 and "1234567" give 29 104 80,
   * 29 119 3, 29 72 2, 29 102 0, 29 107 68 7, then the seven digit bytes. A failed check throws,
   * and the partly filled writer is dropped.
   */
  public final byte[] buildBarcode(String text, int symbology, int height, int moduleWidth, int textPosition, int fontType) throws PrinterException {
    ByteWriter writer = new ByteWriter();
    byte command;
    // Height must be 1 to 255 because it is sent as a single parameter byte.
    if(0 >= height || height > 255) {
      throw new PrinterException(106, "Invalid Barcode Height specified", 0);
    } else {
      byte[] sequence = new byte[]{29, 104, new Integer(height).byteValue()};
      writer.writeArray(sequence);
      // Any width outside 2 to 6 falls through to the Invalid Barcode Width exception near the
      // end.
      if(2 <= moduleWidth && moduleWidth <= 6) {
        sequence = new byte[]{29, 119, new Integer(moduleWidth).byteValue()};
        writer.writeArray(sequence);
        // The remainder test accepts 0 to 3 and 48 to 51, and also any other value whose remainder
        // by 48 is 0 to 3, such as 97. Negative values give a negative remainder and fail. The raw
        // textPosition is sent, not the remainder.
        int positionMode = textPosition % 48;
        if((0 <= positionMode) && (positionMode <= 3)) {
          sequence = new byte[]{29, 72, new Integer(textPosition).byteValue()};
          writer.writeArray(sequence);
          // The font uses the same remainder rule, and the raw fontType is sent.
          int fontMode = fontType % 48;
          if((0 <= fontMode) && (fontMode <= 3)) {
            sequence = new byte[]{29, 102, new Integer(fontType).byteValue()};
            writer.writeArray(sequence);
            byte[] data;
            // Cleared so the count covers only this call; codeSetChanges is cleared only in the
            // 110/123 case.
            this.extendedCharCount = 0;
            // Each case checks text, produces data and picks the command byte for header[2]; an
            // unknown symbology throws "Symbology not supported".
            switch(symbology) {
              // The four fixed-length numeric cases differ in allowed lengths: 101 takes 11 or 12
              // digits, 102 takes 11 or 12 and must start with '0', 103 takes 7 or 8, and 104
              // takes 12 or 13.
              case 101:
                data = encodeNumeric(text);
                if(data.length < 11 || data.length > 12) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 65;
                break;
              case 102:
                if(!text.startsWith("0")) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                data = encodeNumeric(text);
                if(data.length < 11 || data.length > 12) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 66;
                break;
              case 103:
                data = encodeNumeric(text);
                if(data.length < 7 || data.length > 8) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 68;
                break;
              case 104:
                data = encodeNumeric(text);
                if(data.length < 12 || data.length > 13) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 67;
                break;
              // Cases 131, 135 and 136 share one rule, extended symbologies enabled and exactly 13
              // digits, and differ only in command byte 75, 76 or 77.
              case 131:
                if(!this.extendedSymbologies) {
                  throw new PrinterException(106);
                }

                data = encodeNumeric(text);
                if(data.length != 13) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 75;
                break;
              // Case 132 accepts 2 to 255 ASCII bytes through encodeAscii, which also adds to
              // extendedCharCount.
              case 132:
                if(!this.extendedSymbologies) {
                  throw new PrinterException(106);
                }

                data = encodeAscii(text);
                command = 78;
                break;
              case 135:
                if(!this.extendedSymbologies) {
                  throw new PrinterException(106);
                }

                data = encodeNumeric(text);
                if(data.length != 13) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 76;
                break;
              case 136:
                if(!this.extendedSymbologies) {
                  throw new PrinterException(106);
                }

                data = encodeNumeric(text);
                if(data.length != 13) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                command = 77;
                break;
              case 106:
                data = encodeNumeric(text);
                // Needs an even, nonzero count, which makes the maximum 254 digits: "1234" passes,
                // while "123" and "" fail.
                if(data.length > 0 && data.length <= 255 && data.length % 2 != 1) {
                  for(int i = 1; i < 9; ++i) {
                    if(lengthOffsets[i] + lengthFactors[i] * data.length > moduleWidth) {
                      break;
                    }
                  }

                  command = 70;
                  break;
                }

                throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
              case 107: {
                // A to D and the symbols : / . + are written and counted in extendedCharCount;
                // digits, '$' and '-' are written without counting. "123A" writes four bytes and
                // counts one.
                ByteWriter codabarWriter = new ByteWriter();
                Vector parts = new Vector();
                byte[] bytes = text.getBytes();
                int length = 0;
                if(bytes != null) {
                  parts.addElement(bytes);
                  length = bytes.length;
                }

                byte[] source = new byte[length];
                int offset = 0;
                for(int i = 0; i < parts.size(); ++i) {
                  byte[] part = (byte[])parts.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    source[offset++] = part[j];
                  }
                }

                for(int i = 0; i < length; ++i) {
                  if(source[i] < 48 || source[i] > 57) {
                    if(source[i] >= 65 && source[i] <= 68 || source[i] == 58 || source[i] == 47 || source[i] == 46 || source[i] == 43) {
                      codabarWriter.writeByte(source[i]);
                      ++this.extendedCharCount;
                      continue;
                    }

                    // A non-digit that reaches this test is kept only if it is '$' or '-', and it
                    // falls through to the write below.
                    if(!(source[i] == 36) && !(source[i] == 45)) {
                      throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                    }
                  }

                  codabarWriter.writeByte(source[i]);
                }

                // More than 255 bytes would not fit the one-byte length in header[3].
                if(codabarWriter.size > 255) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                data = codabarWriter.toByteArray();
                command = 71;
                break;
              }
              case 108: {
                ByteWriter code39Writer = new ByteWriter();
                Vector parts = new Vector();
                byte[] bytes = text.getBytes();
                int length = 0;
                if(bytes != null) {
                  parts.addElement(bytes);
                  length = bytes.length;
                }

                byte[] source = new byte[length];
                int offset = 0;
                for(int i = 0; i < parts.size(); ++i) {
                  byte[] part = (byte[])parts.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    source[offset++] = part[j];
                  }
                }

                for(int i = 0; i < length; ++i) {
                  // Accepts '-', '.', '/', digits, 'A' to 'Z', space, '$', '%' and '+'; lowercase
                  // letters and all other bytes fail.
                  if(source[i] >= 45 && source[i] <= 57 || source[i] >= 65 && source[i] <= 90 || source[i] == 32 || source[i] == 36 || source[i] == 37 || source[i] == 43) {
                    code39Writer.writeByte(source[i]);
                  } else {
                    throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                  }
                }

                if(code39Writer.size > 255) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                data = code39Writer.toByteArray();

                for(int i = 1; i < 9; ++i) {
                  if((data.length + 2) * moduleWidths[i] > moduleWidth) {
                    break;
                  }
                }

                command = 69;
                break;
              }
              case 109: {
                // Accepts any 7-bit ASCII byte, up to 255 of them. extendedCharCount counts
                // control bytes and punctuation other than space, '$', '%', '+', '-', '.' and '/',
                // plus lowercase letters: "AB-c" counts one, for 'c'.
                Vector characters = new Vector();
                Vector parts = new Vector();
                byte[] bytes = text.getBytes();
                int length = 0;
                if(bytes != null) {
                  parts.addElement(bytes);
                  length = bytes.length;
                }

                byte[] source = new byte[length];
                int offset = 0;
                for(int i = 0; i < parts.size(); ++i) {
                  byte[] part = (byte[])parts.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    source[offset++] = part[j];
                  }
                }

                int count = 0;
                for(int i = 0; i < length; ++i) {
                  // A byte of 128 or more reads negative as a Java byte, so the < 0 test is the
                  // one that rejects non-ASCII input.
                  if(source[i] < 0 || source[i] > 127) {
                    throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                  }

                  characters.addElement(new byte[]{source[i]});
                  ++count;
                  if(source[i] >= 0 && source[i] <= 31 || source[i] >= 33 && source[i] <= 35 || source[i] >= 38 && source[i] <= 42 || source[i] == 44 || source[i] >= 58 && source[i] <= 64 || source[i] >= 91 && source[i] <= 127) {
                    ++this.extendedCharCount;
                  }
                }

                if(count > 255) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                data = new byte[count];
                offset = 0;
                for(int i = 0; i < characters.size(); ++i) {
                  byte[] part = (byte[])characters.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    data[offset++] = part[j];
                  }
                }

                command = 72;
                break;
              }
              // Checks escape syntax: '{' followed by A, B or C selects a code set, '{S' shifts
              // the set for one byte, and '{1' to '{4' and '{{' are further escapes. Each ordinary
              // byte is also checked against the range of the active set.
              case 110:
              case 123: {
                if(!text.startsWith("") && !text.startsWith("") && !text.startsWith("")) {
                  text = "" + text;
                }

                Vector characters = new Vector();
                Vector parts = new Vector();
                byte[] bytes = text.getBytes();
                int length = 0;
                if(bytes != null) {
                  parts.addElement(bytes);
                  length = bytes.length;
                }

                byte[] source = new byte[length];
                int offset = 0;
                for(int i = 0; i < parts.size(); ++i) {
                  byte[] part = (byte[])parts.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    source[offset++] = part[j];
                  }
                }

                // At least two bytes are required so the selector check below can read source[1].
                if(length < 2) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                // Data starting with '{' must open with a code set selector A, B or C.
                if(source[0] == 123) {
                  byte selector = source[1];
                  if(selector != 65 && selector != 66 && selector != 67) {
                    throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                  }
                }

                // In codeSet, 0 means no set chosen, 1 to 3 are the sets chosen by A, B and C, and
                // 4 and 5 are a one-byte shift out of set 1 or set 2. escaped is 1 only right
                // after a '{'.
                this.codeSetChanges = 0;
                int escaped = 0;
                int count = 0;
                int codeSet = 0;

                for(int i = 0; i < length; ++i) {
                  if(source[i] < 0 || source[i] > 127) {
                    throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                  }

                  characters.addElement(new byte[]{source[i]});
                  ++count;
                  if(escaped != 0) {
                    if(source[i] == 65) {
                      // Selecting the set that is already active throws; each successful selection
                      // counts as a change.
                      if(codeSet == 1) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      ++this.codeSetChanges;
                      escaped = 0;
                      codeSet = 1;
                    } else if(source[i] == 66) {
                      if(codeSet == 2) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      ++this.codeSetChanges;
                      escaped = 0;
                      codeSet = 2;
                    } else if(source[i] == 67) {
                      if(codeSet == 3) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      ++this.codeSetChanges;
                      escaped = 0;
                      codeSet = 3;
                    } else {
                      // 'S' shifts only from set 1 (to 4) or from set 2 (to 5); from any other set
                      // it throws.
                      if(source[i] == 83) {
                        if(codeSet == 1) {
                          escaped = 0;
                          codeSet = 4;
                        } else {
                          if(codeSet != 2) {
                            throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                          }

                          escaped = 0;
                          codeSet = 5;
                        }
                      }

                      // Once any shift is applied, the escape byte is classified. '1' passes in
                      // every set. '2' to '4' and 'S' are refused in set 3. '{{' passes only in
                      // set 2. Every accepted escape except '{{' adds one to codeSetChanges.
                      if(source[i] == 49) {
                        ++this.codeSetChanges;
                        escaped = 0;
                      } else if(source[i] >= 50 && source[i] <= 52) {
                        if(codeSet == 3) {
                          throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                        }

                        ++this.codeSetChanges;
                        escaped = 0;
                      } else if(source[i] == 83) {
                        if(codeSet == 3) {
                          throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                        }

                        ++this.codeSetChanges;
                        escaped = 0;
                      } else {
                        if(source[i] != 123) {
                          throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                        }

                        if(codeSet != 2) {
                          throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                        }

                        escaped = 0;
                      }
                    }
                  } else {
                    // Ordinary bytes are checked against the active set: sets 1 and 5 refuse 96 to
                    // 127, sets 2 and 4 refuse 0 to 31, and set 3 refuses 100 to 127. With codeSet
                    // 0, any ASCII byte passes.
                    if(source[i] != 123) {
                      if((codeSet == 1 || codeSet == 5) && (source[i] >= 96 && source[i] <= 127)) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      if((codeSet == 2 || codeSet == 4) && source[i] >= 0 && source[i] <= 31) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      if(codeSet == 3 && (source[i] >= 100 && source[i] <= 127)) {
                        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                      }

                      // A shift lasts for this one byte, then the base set returns. "{A{Sa" runs
                      // as: set 1 (count 1), shift to 4 (count 2), 'a' accepted under set 2 rules
                      // (count 3), back to set 1.
                      ++this.codeSetChanges;
                      if(codeSet == 4) {
                        codeSet = 1;
                      } else if(codeSet == 5) {
                        codeSet = 2;
                      }
                    } else {
                      escaped = 1;
                    }
                  }
                }

                // Checked after the scan, because the one-byte header length cannot hold more than
                // 255.
                if(count > 255) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
                }

                data = new byte[count];
                offset = 0;
                for(int i = 0; i < characters.size(); ++i) {
                  byte[] part = (byte[])characters.elementAt(i);
                  for(int j = 0; j < part.length; ++j) {
                    data[offset++] = part[j];
                  }
                }

                command = 73;
                break;
              }
              default:
                throw new PrinterException(106, "Symbology not supported", 0);
            }

            // Only the listed symbologies set barcodeSize; for 123, 131, 132, 135 and 136 it keeps
            // the value an earlier call stored.
            switch(symbology) {
              case 101:
              case 104:
                // Fixed module counts: at width 3, cases 101 and 104 give 288.
                this.barcodeSize = moduleWidth * 96;
                break;
              case 102:
                this.barcodeSize = moduleWidth * 54;
                break;
              case 103:
                this.barcodeSize = moduleWidth * 68;
                break;
              case 106:
                // Nine modules per digit plus nine for start and stop: four digits at width 2 give
                // 2 * 9 * 5 = 90.
                this.barcodeSize = moduleWidth * (9 * (data.length + 1));
                break;
              case 107:
                for(int i = 1; i < 9; ++i) {
                  if(offsetTableA[i] * this.extendedCharCount + (data.length - this.extendedCharCount) * factorTableA[i] > moduleWidth) {
                    break;
                  }
                }

                // The two terms add up to 12 per byte whatever the count: five bytes at width 2
                // give 120.
                this.barcodeSize = moduleWidth * (12 * (data.length - this.extendedCharCount) + 12 * this.extendedCharCount);
                break;
              case 108:
                // Fifteen per character, with two more characters for start and stop: three
                // characters at width 2 give 2 * 15 * 5 = 150.
                this.barcodeSize = moduleWidth * (15 * (data.length + 2));
                break;
              case 109:
                // Five bytes with one counted, at width 2: 20 + 9 * 6 + 20 = 94, times 2 gives
                // 188.
                this.barcodeSize = moduleWidth * (20 + 9 * (data.length - this.extendedCharCount + 2) + 20 * this.extendedCharCount);
                break;
              case 110:
                // Reads the scan's count: "{A{Sa" gives 3, so width 2 gives 2 * (24 + 36) = 120.
                this.barcodeSize = moduleWidth * (24 + 12 * this.codeSetChanges);
            }

            // The header is patched only after every check has passed, so a failed call leaves the
            // header bytes from the last successful call.
            this.header[2] = command;
            this.header[3] = (byte)data.length;
            writer.writeArray(this.header);
            writer.writeArray(data);
            sequence = writer.toByteArray();
            return sequence;
          } else {
            throw new PrinterException(106, "Invalid Font type specified", 0);
          }
        } else {
          throw new PrinterException(106, "Invalid Barcode text position specified", 0);
        }
      } else {
        throw new PrinterException(106, "Invalid Barcode Width specified", 0);
      }
    }
  }

  /**
   * Sends a store-data command, a module-size command and a query (function 82 with 48). It then
   * polls the port for up to five seconds and parses two decimal numbers from the reply. A write
   * or read failure, or 64 bytes received without a valid reply, throws 111; passing the deadline
   * throws 112.
   */
  public final void requestQrCodeSize(byte[] data, int dataLength, int moduleSize) throws PrinterException {
    PrinterPort con = this.connection;
    Vector commands = new Vector();
    byte[] sizeCommands = new byte[16];
    byte[] responseBuf = new byte[65];
    // Same length field as in buildQrCode: dataLength plus 3, low byte first.
    byte[] storedDataCmd = new byte[]{29, 40, 107, (byte)((dataLength + 3) % 256), (byte)((dataLength + 3) / 256), 49, 80, 48};
    commands.addElement(storedDataCmd);
    int totalLen = 0 + storedDataCmd.length;
    if(data != null) {
      commands.addElement(data);
      totalLen += data.length;
    }

    // sizeCommands holds two commands, built from four-byte pieces: GS ( k 3 0 49 67 n sets the
    // module size, and GS ( k 3 0 49 82 48 asks for the size.
    byte[] userSymbolWidthCmd = new byte[]{29, 40, 107, 3};
    System.arraycopy(userSymbolWidthCmd, 0, sizeCommands, 0, 4);
    byte[] moduleSizeCmd = new byte[]{0, 49, 67, (byte)moduleSize};
    System.arraycopy(moduleSizeCmd, 0, sizeCommands, 4, 4);
    byte[] paddingCmd = new byte[]{29, 40, 107, 3};
    System.arraycopy(paddingCmd, 0, sizeCommands, 8, 4);
    byte[] printWidthCmd = new byte[]{0, 49, 82, 48};
    System.arraycopy(printWidthCmd, 0, sizeCommands, 12, 4);
    commands.addElement(sizeCommands);
    // store is 8 + data.length + 16 bytes long; null data adds nothing.
    byte[] store = new byte[totalLen + sizeCommands.length];
    int offset = 0;

    for(int i = 0; i < commands.size(); ++i) {
      byte[] part = (byte[])commands.elementAt(i);

      for(int j = 0; j < part.length; ++j) {
        store[offset++] = part[j];
      }
    }

    // When dataLength equals data.length, this index is the module-size byte (8 header bytes, the
    // data, then offset 7 of sizeCommands), so the write repeats the value already stored there.
    store[dataLength + 15] = (byte)moduleSize;
    try {
      con.write(store);
    } catch (PortException e) {
      throw new PrinterException(111, "", 0);
    }

    // The deadline is checked only after a read that did not complete a valid reply.
    long deadline = System.currentTimeMillis() + 5000L;
    int index = 0;
    int markerPos = 0;

    // At most 64 bytes are read in total; each read asks only for the room that is left.
    while(index < 64) {
      byte[] chunk = new byte[64];
      int n;
      try {
        n = con.read(chunk, 64 - index);
      } catch (PortException e) {
        throw new PrinterException(111, "", 0);
      }

      // n is used as the number of bytes the read returned.
      System.arraycopy(chunk, 0, responseBuf, index, n);
      index += n;
      // A 127 just past the received bytes stops the end check below from mistaking that slot for
      // a zero terminator. responseBuf has 65 slots, so this still fits when index reaches 64.
      responseBuf[index] = 127;

      // The reply holds a "76" or "7/" marker and must end with '0' followed by a zero byte.
      int scan = 0;
      // 65535 means no marker found; no real position in the 65-byte buffer can equal it.
      markerPos = '\uffff';
      for(; scan < index - 1; ++scan) {
        if(responseBuf[scan] == 55 && responseBuf[scan + 1] == 54
                || responseBuf[scan] == 55 && responseBuf[scan + 1] == 47) {
          markerPos = scan;
          break;
        }
      }

      if(markerPos != '\uffff') {
        // Walks from the marker to the first zero byte within the received data; if it stops at
        // index instead, it lands on the 127 and fails.
        while(scan < index && responseBuf[scan] != 0) {
          ++scan;
        }

        // If the zero is missing or the byte before it is not '0', the reply is treated as
        // incomplete and reading continues.
        if(responseBuf[scan] != 0 || responseBuf[scan - 1] != 48) {
          markerPos = '\uffff';
        }
      }

      if(markerPos != '\uffff') {
        break;
      }

      if(deadline - System.currentTimeMillis() < 0L) {
        throw new PrinterException(112, "", 0);
      }
    }

    if(markerPos == '\uffff') {
      throw new PrinterException(111, "", 0);
    } else {
      int sizeValue = 0;
      // Parsing starts right after the two-byte marker; positions stay within 0 to 64, so the byte
      // casts keep their values.
      int pos = (byte)(markerPos + 2);

      // The first run of digits is the size: for "7625;40" followed by a zero byte, this gives 25
      // and stops at ';'.
      for(; pos < index; pos = (byte)(pos + 1)) {
        if(responseBuf[pos] < 48 || 57 < responseBuf[pos]) {
          break;
        }

        sizeValue = sizeValue * 10 + responseBuf[pos] - 48;
      }

      // One separator byte is skipped, whatever it is, then the next run of digits is read: the
      // example gives 40.
      int next = pos + 1;

      int countValue;
      for(countValue = 0; (byte)next < index && responseBuf[(byte)next] >= 48 && 57 >= responseBuf[(byte)next]; ++next) {
        countValue = countValue * 10 + responseBuf[(byte)next] - 48;
      }

      this.barcodeSize = sizeValue;
      this.responseCount = countValue;
    }
  }

  /**
   * Applies the same ASCII rule and extended count as case 109, but also requires 2 to 255 bytes.
   * It adds to extendedCharCount without clearing it, so a direct call adds to the total left by
   * earlier calls.
   */
  public final byte[] encodeAscii(String text) throws PrinterException {
    Vector characters = new Vector();
    Vector parts = new Vector();
    byte[] bytes = text.getBytes();
    int length = 0;
    if(bytes != null) {
      parts.addElement(bytes);
      length = bytes.length;
    }

    byte[] source = new byte[length];
    int offset = 0;
    for(int i = 0; i < parts.size(); ++i) {
      byte[] part = (byte[])parts.elementAt(i);
      for(int j = 0; j < part.length; ++j) {
        source[offset++] = part[j];
      }
    }

    int count = 0;

    for(int i = 0; i < source.length; ++i) {
      if(source[i] < 0 || source[i] > 127) {
        throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
      }

      characters.addElement(new byte[]{source[i]});
      ++count;
      if(source[i] >= 0 && source[i] <= 31 || source[i] >= 33 && source[i] <= 35 || source[i] >= 38 && source[i] <= 42 || source[i] == 44 || source[i] >= 58 && source[i] <= 64 || source[i] >= 91 && source[i] <= 127) {
        ++this.extendedCharCount;
      }
    }

    if(count >= 2 && count <= 255) {
      byte[] result = new byte[count];
      offset = 0;
      for(int i = 0; i < characters.size(); ++i) {
        byte[] part = (byte[])characters.elementAt(i);
        for(int j = 0; j < part.length; ++j) {
          result[offset++] = part[j];
        }
      }
      return result;
    } else {
      throw new PrinterException(106, "Not all characters in data are supported by symbology", 0);
    }
  }

  // Widths in dots by module width n (the index): narrow elements n dots, wide ones (5n+1)/2.
  // Interleaved 2 of 5: start and stop, and each digit.
  public static final int[] lengthOffsets = {0, 9, 17, 26, 34, 43, 51, 60, 68};
  /**
   * Worked numbers at n = 2: narrow is 2 and wide is 5, so a digit of two wide and three narrow
   * takes 16, and start plus stop take 17.
   */
  public static final int[] lengthFactors = {0, 9, 16, 25, 32, 41, 48, 57, 64};
  // Codabar, with the gap after each char: a char of three wide elements, and one of two.
  public static final int[] offsetTableA = {0, 14, 25, 39, 50, 64, 75, 89, 100};
  /**
   * At n = 1, narrow is 1 and wide is 3: three wide and four narrow plus a narrow gap give 14, and
   * two wide and five narrow plus the gap give 12.
   */
  public static final int[] factorTableA = {0, 12, 22, 34, 44, 56, 66, 78, 88};
  // Code 39: each char with the gap after it.
  public static final int[] moduleWidths = {0, 16, 29, 45, 58, 74, 87, 103, 116};
}
