/*
 * Immutable strings that HistoryAdapter2 reads, one per text view. Every constructor argument is a
 * String, so a swap between two of them would compile without notice.
 */
package global.topup.EazyTop;

// one bought card as the card history shows it: the card, the money, when, and the card's serial,
// PIN, expiry and how to use it; the other fields the server sends are not shown
public class HistoryCard {

    /**
     * Only these nine of the constructor's fourteen arguments are stored; sender, senderName,
     * dateUpdate, ip and service are dropped on construction.
     */
    private final String oname, amount, myCost, bal, time, serial, pin, expireDate, usageDesc;

    public HistoryCard(String sender, String senderName, String oname, String amount, String myCost, String bal, String dateUpdate,
                       String time, String ip, String service, String serial, String pin, String expireDate, String usageDesc) {
        this.oname = oname;
        this.amount = amount;
        this.myCost = myCost;
        this.bal = bal;
        // time, not dateUpdate, is the value kept for the row's time line.
        this.time = time;
        this.serial = serial;
        this.pin = pin;
        this.expireDate = expireDate;
        this.usageDesc = usageDesc;
    }

    public String getOname() {
        return oname;
    }

    public String getAmount() {
        return amount;
    }

    public String getMyCost() {
        return myCost;
    }

    public String getBal() {
        return bal;
    }

    public String getTime() {
        return time;
    }

    public String getSerial() {
        return serial;
    }

    public String getPin() {
        return pin;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getUsageDesc() {
        return usageDesc;
    }
}
