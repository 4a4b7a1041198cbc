/*
 * Walks the device accounts in the order AccountManager.getAccounts returns them and hands back
 * the first whose name Utils.isValidEmail accepts, so the account type plays no part in the
 * choice.
 */
package com.pelvano.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountPicker {

    /**
     * The e-mail of the first device account named by one, "" when there is none.
     */
    public static String getEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Utils.isValidEmail(account.name)) {
                return account.name;
            }
        }
        return "";
    }
}
