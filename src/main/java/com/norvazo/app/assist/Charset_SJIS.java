/*
 * Defines a charset named SJIS that decodes with the platform's SJIS decoder but encodes in two
 * stages. Text is first encoded to EUC-JP, then each EUC-JP byte sequence is rewritten
 * arithmetically into Shift_JIS. The Encoder keeps the EUC-JP bytes in a 1024-byte staging buffer
 * that lasts across encodeLoop calls, so bytes that did not fit into one output buffer are written
 * at the start of the next call.
 */
package com.norvazo.app.assist;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class Charset_SJIS extends Charset {
    public final Charset sjisCharset;
    public final Charset eucJpCharset;

    public static class Encoder extends CharsetEncoder {
        public final CharsetEncoder eucEncoder;
        public final ByteBuffer pendingBytes;

        // converts EUC-JP encoded bytes from source into Shift_JIS bytes in target
        public static CoderResult convertSjisBytes(ByteBuffer source, ByteBuffer target) {
            while (source.hasRemaining()) {
                // Two free bytes are needed because a two-byte pair writes both bytes before this
                // check runs again.
                if (target.remaining() < 2) {
                    return CoderResult.OVERFLOW;
                }
                byte current = source.get();
                if (current < 0 || current > Byte.MAX_VALUE) {
                    // -114 is 0x8E, the EUC-JP single-shift prefix. The prefix is dropped and the
                    // next byte is written unchanged.
                    if (current == -114 && source.hasRemaining()) {
                        current = source.get();
                    } else if (-95 <= current && current <= -2 && source.hasRemaining()) {
                        int high = current & 0x7f;
                        int low = source.get() & 0x7f;
                        int lead;
                        if ((current & 1) == 1) {
                            lead = ((high + 1) / 2) + 112;
                            low += 31;
                        } else {
                            lead = (high / 2) + 112;
                            low += 125;
                        }
                        // Lead values from 0xA0 upward move to 0xE0 and above, skipping the
                        // Shift_JIS single-byte katakana range.
                        if (lead >= 160) {
                            lead += 64;
                        }
                        if (low >= 127) {
                            low++;
                        }
                        target.put((byte) (lead & 0xff));
                        // The trail byte is written by the shared put below.
                        current = (byte) (low & 0xff);
                    }
                }
                target.put(current);
            }
            return CoderResult.UNDERFLOW;
        }

        @Override // java.nio.charset.CharsetEncoder
        public final CoderResult encodeLoop(CharBuffer input, ByteBuffer output) {
            ByteBuffer pending = this.pendingBytes;
            // Leftover bytes from the previous call go out first to keep the output in order. If
            // the output fills again, OVERFLOW makes the caller drain it before any new input is
            // read.
            if (pending.position() > 0) {
                pending.flip();
                pending.rewind();
                CoderResult coderResult = convertSjisBytes(pending, output);
                pending.compact();
                if (coderResult == CoderResult.OVERFLOW) {
                    return coderResult;
                }
            }
            CoderResult eucResult;
            CoderResult result;
            // A full staging buffer is converted and filled again until the input is used up or
            // the output is full; compact keeps the bytes that did not fit for the next call.
            do {
                eucResult = this.eucEncoder.encode(input, pending, false);
                pending.flip();
                pending.rewind();
                result = convertSjisBytes(pending, output);
                pending.compact();
            } while (eucResult == CoderResult.OVERFLOW && result == CoderResult.UNDERFLOW);
            // UNDERFLOW means the input is used up and the staging buffer has been drained;
            // OVERFLOW means the output is full.
            return result;
        }

        public Encoder(CharsetEncoder charsetEncoder) {
            super(charsetEncoder.charset(), charsetEncoder.averageBytesPerChar(), charsetEncoder.maxBytesPerChar());
            this.eucEncoder = charsetEncoder;
            // Because both error actions are REPLACE, the EUC-JP encoder substitutes bad input
            // instead of returning error results. The loop above therefore only sees UNDERFLOW or
            // OVERFLOW.
            CodingErrorAction codingErrorAction = CodingErrorAction.REPLACE;
            charsetEncoder.onUnmappableCharacter(codingErrorAction);
            charsetEncoder.onMalformedInput(codingErrorAction);
            this.pendingBytes = ByteBuffer.allocate(1024);
        }
    }

    public Charset_SJIS() {
        super("SJIS", new String[]{"SJIS"});
        this.sjisCharset = Charset.forName("SJIS");
        this.eucJpCharset = Charset.forName("EUC-JP");
    }

    @Override // java.nio.charset.Charset
    public boolean contains(Charset charset) {
        return charset instanceof Charset_SJIS || this.sjisCharset.contains(charset);
    }

    @Override // java.nio.charset.Charset
    public CharsetDecoder newDecoder() {
        return this.sjisCharset.newDecoder();
    }

    @Override // java.nio.charset.Charset
    public CharsetEncoder newEncoder() {
        return new Encoder(this.eucJpCharset.newEncoder());
    }
}
