/*
 * Immutable record built from one bill-history row; BillHistoryAdapter prints the stored text
 * fields and looks the status up in its state table.
 */
package global.topup.EazyTop;

// one bill payment as the bill history shows it: the account, its holder, the provider, the money,
// when, and the state (the recharge history's codes: 0 pending, 1 process, 2 failed, 3 or 5 cancel, 4 complete); the other fields the server sends are not shown
public class HistoryItem4 {

    private final String receiver, acTitle, optName, amount, myCost, bal, time;
    /**
     * Kept as an int so BillHistoryAdapter can index its state table with it; codes outside that
     * table show as numbers.
     */
    private final int status;

    /**
     * Seventeen arguments, all Strings except status, so order matters; only receiver, acTitle,
     * optName, amount, myCost, bal, time and status are stored.
     */
    public HistoryItem4(String id, String sender, String senderName, String optName, String amount, String myCost, String bal,
                        String refId, String time, String receiver, String acTitle, String acArea, String refNumber,
                        String lastUpdate, String ip, int status, String service) {
        this.receiver = receiver;
        this.acTitle = acTitle;
        this.optName = optName;
        this.amount = amount;
        this.myCost = myCost;
        this.bal = bal;
        this.time = time;
        this.status = status;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getAcTitle() {
        return acTitle;
    }

    public String getOptName() {
        return optName;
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

    public int getStatus() {
        return status;
    }
}
