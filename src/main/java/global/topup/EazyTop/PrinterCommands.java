/*
 * Fixed three-byte ESC/POS sequences; each changes the printer's mode for the text that follows
 * until another sequence changes it back.
 */
package global.topup.EazyTop;

// ESC/POS commands written before a receipt line
public class PrinterCommands {

    // ESC a n: justification
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};

    // ESC ! n: print mode (0x30 = double height and width)
    public static final byte[] TEXT_NORMAL = {0x1B, 0x21, 0x00};
    public static final byte[] TEXT_LARGE = {0x1B, 0x21, 0x30};
}
