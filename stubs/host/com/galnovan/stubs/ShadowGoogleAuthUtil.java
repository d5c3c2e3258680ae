package com.galnovan.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Play services' token service on the device: hands out an OAuth token for a Google
 * account the device has (GoogleAccountCredential asks for one before each Drive/Calendar call).
 */
@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName))
                return "stand-in-token-" + accountName;
        throw new GoogleAuthException("BadUsername");
    }

    @Implementation
    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        return getToken(context, account.name, scope);
    }

    @Implementation
    public static void clearToken(Context context, String token) {
    }
}
