/*
 * Immutable payment record read by HistoryAdapter3. type is a code string: that adapter maps 1, 2
 * and 3 to words and shows any other code unchanged.
 */
package global.topup.EazyTop;

// one payment: the other party, the amount, what was actually credited, when, the note and the type
public class HistoryItem {

    /**
     * All values stay as the text given, so amounts are not parsed or checked here.
     */
    private final String name, amount, actual, payTime, note, type;

    public HistoryItem(String name, String amount, String actual, String payTime, String note, String type) {
        this.name = name;
        this.amount = amount;
        this.actual = actual;
        this.payTime = payTime;
        this.note = note;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getActual() {
        return actual;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }
}
