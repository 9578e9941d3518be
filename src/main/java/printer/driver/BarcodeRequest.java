/*
 * Parses a compact barcode settings string into public fields and checks them against a
 * comma-separated list of allowed type codes given at construction. The constructor only stores
 * that list, the output resolution and a PrinterState. parseSettings must then be called, and it
 * either fills in type, bar widths, height, check type and data or throws PrinterException 106. On
 * success the narrow bar width is rescaled through PrinterState.scaleToResolution using the
 * state's default width, and type 110 data gets a leading "{A" unless it already starts with a
 * code-set marker.
 */
package printer.driver;

import errors.PrinterException;

import java.util.StringTokenizer;

public final class BarcodeRequest {
    public int type;
    public int narrowBar;
    public int wideBar;
    public int height;
    /**
     * Holds the raw parsed value until parseSettings maps -11, -12 and -13 to 0, 1 and 2; types
     * 201 and 204 keep the raw value.
     */
    public int checkType;
    public String data;
    /**
     * Comma-separated tokens; a type passes only if one token equals the one-character string
     * whose char code is the type number.
     */
    public final String allowedChars;
    public final int resolution;
    public final PrinterState state;

    public BarcodeRequest(String aVerifyString, int aResolution, PrinterState state) {
        this.allowedChars = aVerifyString;
        this.resolution = aResolution;
        this.state = state;
    }

    /**
     * Expects the form s<type>h<narrow>w<wide>a<height>t<check>d<data>e. For example
     * s110h2w3a100t-12d123e yields type 110, narrow 2, wide 3, height 100, check -12 mapped to 1,
     * and data "123" turned into "{A123". The only normal exit is the return after all checks
     * pass; every other path throws PrinterException 106.
     */
    public final void parseSettings(String in) throws PrinterException {
        int pos0 = in.indexOf("s");
        int pos1 = in.indexOf("h");
        int pos2 = in.indexOf("w");
        int pos3 = in.indexOf("a");
        int pos4 = in.indexOf("t");
        int pos5 = in.indexOf("d");
        int pos6 = in.lastIndexOf("e");

        // Markers are found by first occurrence, except e, which is found by last occurrence, so
        // the data field may hold any letter. The markers must appear in order, with s first and e
        // as the final character.
        if (pos0 != 0 || pos0 >= pos1 || pos1 >= pos2 ||
                pos2 >= pos3 || pos3 >= pos4 ||
                pos4 >= pos5 || pos5 >= pos6 ||
                pos6 != (in.length() - 1)) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology.", 0);
        }
        // A non-numeric field, such as an empty one between two adjacent markers, makes parseInt
        // fail and is reported as error 106 too.
        try {
            this.type = Integer.parseInt(in.substring(pos0 + 1, pos1));
            this.narrowBar = Integer.parseInt(in.substring(pos1 + 1, pos2));
            this.wideBar = Integer.parseInt(in.substring(pos2 + 1, pos3));
            this.height = Integer.parseInt(in.substring(pos3 + 1, pos4));
            this.checkType = Integer.parseInt(in.substring(pos4 + 1, pos5));
            this.data = in.substring(pos5 + 1, pos6);
        } catch (Exception ex) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology.", 0);
        }
        StringTokenizer elements = new StringTokenizer("");
        boolean checkRequired = true;
        // Only the listed type codes go on to the allowed-list check; any other type falls through
        // to the final throw.
        switch (this.type) {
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
            case 119: {
                checkRequired = true;
                break;
            }
            case 121:
            case 123:
            case 122:{
                checkRequired = true;
                break;
            }
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 503:
            case 504:
            case 505:
            case 501:
            case 502:
            case 204:
            case 201:
            case 202:{
                checkRequired = true;
                break;
            }
            default:
                checkRequired = false;
        }
        if (checkRequired) {
            // types 502 to 505 are checked against an empty list
            if (this.type <= 501 || this.type > 505) {
                // For types 502 to 505 the tokenizer stays empty, so they end at the throw below.
                elements = new StringTokenizer(this.allowedChars, ",");
            }
            while (elements.hasMoreElements()) {
                // For example, type 110 passes only if some token is the single character with
                // code 110. The first matching token decides, since every branch below returns or
                // throws.
                if (((String) elements.nextElement()).equals(new String(new char[]{(char) this.type}))) {
                    // The narrow bar must be at least 1. Wide bar limits depend on type: 204
                    // allows 1 to 16, 201 allows 2 to 8, and every other type allows 2 to 6.
                    if (this.narrowBar <= 0) {
                        throw new PrinterException(106,
                                "Not all characters in data are supported by symbology.", 0);
                    }
                    if (this.type == 204) {
                        if ((this.wideBar <= 0) ||
                                (16 < this.wideBar)) {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology.", 0);
                        }
                    } else if (this.type == 201) {
                        if ((this.wideBar < 2) ||
                                (8 < this.wideBar)) {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology.", 0);
                        }
                    } else if ((this.wideBar < 2) ||
                            (6 < this.wideBar)) {
                        throw new PrinterException(106,
                                "Not all characters in data are supported by symbology.", 0);
                    }
                    // This test admits any height of -3 or more, so -3 passes and -4 throws.
                    if (((this.height >= 0) ||
                            ((-3 <= this.height) && (this.height < 0)))) {
                        // Types 201 and 204 skip the check-type mapping, so their checkType keeps
                        // the parsed value.
                        if ((this.type == 204) || (this.type == 201)) {
                        } else
                            switch (this.checkType) {
                                case -12: {
                                    this.checkType = 1;
                                    break;
                                }
                                case -11: {
                                    this.checkType = 0;
                                    break;
                                }
                                case -13: {
                                    this.checkType = 2;
                                    break;
                                }
                                default:
                                    throw new PrinterException(106,
                                            "Not all characters in data are supported by symbology.", 0);
                            }
                        // Empty data fails even when every setting is valid.
                        if ((this.data != null) && (this.data.length() > 0)) {
                            // Scales from resolution 1 to the request's resolution; at resolution
                            // 1 the width is returned unchanged.
                            this.narrowBar = PrinterState.scaleToResolution(this.resolution, 1,
                                    this.narrowBar,  this.state.defaultWidth);
                            // Data that already begins with {A, {B or {C is kept; anything else,
                            // such as "123", becomes "{A123".
                            if (this.type == 110) {
                                if (!this.data.startsWith("{A") &&
                                        !this.data.startsWith("{B") &&
                                        !this.data.startsWith("{C")) {
                                    this.data = "{A" + this.data;
                                }
                            }
                            return;
                        } else {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology.", 0);
                        }
                    } else {
                        throw new PrinterException(106,
                                "Not all characters in data are supported by symbology.", 0);
                    }
                }
            }
        }
        throw new PrinterException(106,
                "Not all characters in data are supported by symbology.", 0);
    }


}
