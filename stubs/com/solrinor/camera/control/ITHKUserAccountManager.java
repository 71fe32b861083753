// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera.control;

import android.content.Context;

/**
 * Session of the camera SDK. One session per process: logging in through any instance changes it
 * for every ITHKDeviceManager.
 */
public class ITHKUserAccountManager {

    private ITHKStatusListener loginListener;

    public ITHKUserAccountManager(Context context) {
    }

    public void setUserLoginUListener(ITHKStatusListener listener) {
        loginListener = listener;
    }

    /**
     * Logs account in (no password check; the account is created on first login). Answers on the
     * main thread: 0 logged in, 1 no account given, 2 no vendor code (pCode).
     */
    public void userLogin(final String account, String password, int type, final String pCode) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                if (pCode == null || pCode.isEmpty()) {
                    status = 2;
                } else if (account == null || account.trim().isEmpty()) {
                    status = 1;
                } else {
                    synchronized (CameraCloud.class) {
                        CameraCloud.addAccount(account);
                        CameraCloud.currentAccount = CameraCloud.norm(account);
                    }
                    status = 0;
                }
                if (loginListener != null)
                    loginListener.ithkStatus(status);
            }
        });
    }

    /** Ends the session at once; no answer. */
    public void userLogout() {
        synchronized (CameraCloud.class) {
            CameraCloud.currentAccount = null;
        }
    }
}
