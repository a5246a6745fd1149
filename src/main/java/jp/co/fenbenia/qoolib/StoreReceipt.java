/*
 * Represents a store receipt, but Load ignores any saved data and returns a new object filled with
 * fixed sample values, while Save returns true without storing anything.
 */
package jp.co.fenbenia.qoolib;

public class StoreReceipt {
    private static final String CommonSaveDataPath = "_save/common.dat";
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    private int gno;
    private int price;
    private String sku;
    private int num;
    private String payid;
    private String tkn;
    private String tkn_pf;

    /**
     * Leaves the receiver unchanged and returns a separate instance; the catch returns null if
     * building it throws.
     */
    public StoreReceipt Load() {
        StoreReceipt item = null;
        try {
            item = new StoreReceipt();
            item.gno = 114514;
            item.price = 893810;
            item.sku = "itm_9001";
            item.num = 1;
            item.payid = "364364";
            item.tkn = "hoge";
            item.tkn_pf = "piyo";
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    public boolean Save() {
        return true;
    }
}
