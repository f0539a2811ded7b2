/*
 * Drives login between an AuthenticationView and the server. setCredentials() has to run first,
 * because checkMfa(), login() and saveCredentials() read the stored username, password and key.
 * checkMfa() queries the MFA endpoint on the worker pool, then either logs in with an empty code
 * or shows a dialog whose entry goes to login(). Every login outcome passes through
 * handleAuthResponse(). It either reports an error or, for a parsed success, writes a cookie file,
 * reconciles the key with the connection config, saves preferences and opens site selection.
 */
package com.telmeno.d.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telmeno.beacon.StatusInfo;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.concurrent.ThreadPools;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.d.bluespot.PostTextTask;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.naologger.service.HttpHelperHolder;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;
import com.telmeno.tracking.sync.ResultListener;

import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Presents functionality exposed to the user through the login
 */
public class LoginPresenter {

    /**
     * Also used directly as the Context for the MFA dialog and its widgets, and asked
     * isFinishing() before that dialog is shown.
     */
    private AuthenticationView view;
    /**
     * All three stay null until setCredentials() runs, and nothing here checks them before they
     * are sent or stored.
     */
    private String username=null;
    private String password=null;
    /**
     * After a successful login, an empty or null value is replaced by the connection config's
     * label.
     */
    private String secretKey=null;

    public LoginPresenter(AuthenticationView view) {
        this.view = view;
        // Schedules ConnectivityHelper.turnWifiON on the IO executor, so the constructor returns
        // without waiting for it.
        enableWifi();
    }

    private void hideLoading() {
        this.view.showProgress(false);
    }

    private void saveCredentials(){
        PrefsStore.getInstance().putString("[logger]user_login", username);
        // The login name is always saved. The key and password are kept only when the view says
        // so; otherwise they are blanked and the flag set false, which makes the next login()
        // delete the cookie file.
        if(view.isCredentialsStored()){
            PrefsStore.getInstance().putString("[logger]user_name", secretKey);
            PrefsStore.getInstance().putString("[logger]user_password", password);
            PrefsStore.getInstance().putBoolean("[logger]user_credential", true);
        }else{
            PrefsStore.getInstance().putString("[logger]user_name", "");
            PrefsStore.getInstance().putString("[logger]user_password", "");
            PrefsStore.getInstance().putBoolean("[logger]user_credential", false);
        }
    }
    private void showLoading() {
        this.view.showProgress(true);
    }
    private void enableWifi(){
        ThreadPools.getInstance().getIoExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ConnectivityHelper.turnWifiON(view.getApplicationContext());
            }
        });
    }
    /**
     * Looks only at the permissions requested in the package manifest, not whether they were
     * granted. Matching is exact, and FALSE also covers a failed lookup or an empty list.
     */
    public Boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length != 0) {
                String regex = permission;
                for (String p:permissions) {
                    if(p.equals(regex)){
                        return Boolean.TRUE;


                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return Boolean.FALSE;
    }


    /**
     * Called from both login task callbacks, so it receives either a result or an error string,
     * possibly null.
     */
    public void handleAuthResponse(final String response) {
        hideLoading();
        view.setLoginEnabled(true);

        // Null and the two fixed placeholder replies count as network errors, and they are tested
        // first so they never reach the JSON parser.
        if (response == null || response.equalsIgnoreCase("Cloud Default Response") || response.equalsIgnoreCase("Device not online")) {
            view.showNetworkError();
        } else if (response!=null && response.indexOf("error")!=-1) {
            view.showLoginError(response);
        } else if (JsonHelper.parseAuthResponse(response)){
            Log.d(LoginPresenter.class.getSimpleName(), "parseAuthenticationSuccessResponse");
            // The cookie path derives from username. If writing it fails, a warning is logged and
            // login still proceeds.
            String cookiePath = StorageDirs.cookieFile(username);
            StatusInfo stateinfo = ConnectionConfigHolder.getInstance().getConfig();
            try {
                FileUtils.writeFile(response, cookiePath);
            } catch (IOException e) {
                AndroidLog.logWarning(LoginPresenter.class.getName(), "Can not save authentication response as cookies");
            }

            // Example: with key abc, the config label becomes abc. With an empty key, the field
            // takes the config's label, which saveCredentials() then stores.
            if(secretKey!=null && !secretKey.equalsIgnoreCase(""))
                stateinfo.setLabel(secretKey);
            else
                secretKey =  stateinfo.getLabel();
            saveCredentials();

            view.openSiteSelection();
        }else{
            view.showParsingError();
        }
    }

    /***
     * Logs in directly when no MFA code is needed, otherwise asks the user for one
     */
    public void checkMfa(final String secretKey){
        AsyncTaskRunner mfa = new AsyncTaskRunner() {

            @Override
            public boolean isSuccess(String result) {
                return  result!=null && result.equalsIgnoreCase("success");
            }

            @Override
            public String getName() {
                return "MFA check";
            }

            @Override
            public boolean isPersistent() {
                return true;
            }

            @Override
            public String execute() {
                String r = null;
                // GET on the MFA URL for the current username. Status 200 yields success; any
                // other status or a null response yields null, which isSuccess rejects.
                Response httpResponse= HttpHelperHolder.getInstance().getHttpHelper().get(ApiUrls.mfaCodeUrl(username));
                if(httpResponse!=null){
                    if(httpResponse.code()==200)
                        r = "success";
                    httpResponse.close();
                }
                return r;
            }
        };
        mfa.setListener(new ResultListener() {
            @Override
            public void onItemDone(String id, AsyncTaskRunner task) {
                // The parameter secretKey, which shadows the field, is passed on, and the empty
                // string means no MFA code is sent.
                login(secretKey,"");
            }

            @Override
            public void onItemFailed(String error, AsyncTaskRunner task) {
                showMfaDialog(secretKey);

            }
        });
        ThreadPools.getInstance().getWorkerPool().submit(mfa.createRunnable());


    }
    public void login(final String secretKey, final String mfa) {
        showLoading();
        // Without the stored-credential flag, any previous cookie for this username is removed
        // before the new attempt.
        if(!PrefsStore.getInstance().getBoolean("[logger]user_credential")){
            FileUtils.deleteFile(StorageDirs.cookieFile(username));
        }
            // Posts email, password, secret key and MFA code as form fields. isSuccess accepts
            // every result, leaving classification to handleAuthResponse().
            AsyncTaskRunner task = new PostTextTask(ApiUrls.loginUrl(), "email" , username, "password", password, "logger_secret_key" , secretKey, "mfa_code", mfa){
                @Override
                public boolean isSuccess(String result) {
                    return true;
                }
            };

            task.setListener(new ResultListener() {
                @Override
                public void onItemDone(String item, AsyncTaskRunner task) {
                    handleAuthResponse(item);
                }

                @Override
                public void onItemFailed(String error, AsyncTaskRunner task) {
                    handleAuthResponse(error);
                }
            });
            ExecutorService executor = ThreadPools.getInstance().getWorkerPool();
            executor.submit(task.createRunnable());

    }

    /**
     * Must run before checkMfa() or login(), which read these fields; the values are stored
     * without validation.
     */
    public void setCredentials(String username, String password, String key){
        this.username = username;
        this.password = password;
        this.secretKey = key;
    }

    public void showMfaDialog(final String secretKey) {
        // Builds a dark, non-cancelable dialog with one numeric field. Confirm calls login() with
        // the typed code and the given key, and close re-enables login.
        final AlertDialog.Builder alert = new AlertDialog.Builder(view, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setTitle(com.ale.omniaccess.stellarlbs.installer.R.string.mfa_code_alert_title);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        // Set an EditText view to get user input
        LinearLayout contentView = new LinearLayout(view);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(view);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setTextColor(Color.WHITE);
        input.setHint(com.ale.omniaccess.stellarlbs.installer.R.string.mfa_code_alert_hint);
        contentView.addView(input);
        alert.setView(contentView);

        alert.setNeutralButton(com.ale.omniaccess.stellarlbs.installer.R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String key = input.getText().toString();
                login(secretKey, key);
            }
        });
        alert.setNegativeButton(com.ale.omniaccess.stellarlbs.installer.R.string.allviews_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                view.setLoginEnabled(true);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                view.setLoginEnabled(true);

            }
        });
        alert.setCancelable(false);
        // Not shown once the view is finishing, since a dialog needs a live window to attach to.
        if(!view.isFinishing()) {
            alert.show();
        }
    }




}
