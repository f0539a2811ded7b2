/*
 * Sits between a BluespotController and a MainController.MainView2. User actions such as
 * onConfirm, onNewBeacon and submitLabel are forwarded to the controller, and the show and confirm
 * methods turn requests into view updates and dialogs on the host activity. Public boolean flags
 * record which LoginView controls should show: updateState and the mode methods set them, and
 * refresh copies them onto the LoginView. Barcode scans come back through onActivityResult with
 * request code 2 and photo results with code 1; camera permission returns under code 4.
 */
package com.telmeno.naologger.views.panel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.d.contract.LoginView;
import com.telmeno.naologger.views.CaptureView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.d.presenter.MainController;
import com.telmeno.storage.PermissionHelper;

import java.util.Collection;

/**
 * Pivot class between BluespotController and MainView2
 */
public class BluespotControlPanel extends BasePanel<MainController.MainView2> {

    private BluespotController controller;
    private LoginView controlsView;
    private Context context2;

    /**
     * Set by enterBatteryMode and cleared by exitBatteryMode; toggleBatteryMode reads it to choose
     * whether to start or stop the configurator.
     */
    private boolean inBatteryMode = false;

    public BluespotControlPanel(BluespotController controller, LoginView controlsView) {
        this.controlsView = controlsView;
        this.controller = controller;
        // Registers itself with the controller before any view is attached, so methods that call
        // getView() need attach to have run first.
        controller.setBeaconView(this);
    }

    public void stopScanning() {
        getView().hideBeaconInfoDialog();
    }

    public void showMainScreen() {
        getView().hideUnlockFragment();
    }

    public void resetView() {
        controlsView.dismissKeyPopup();
    }

    public void reloadData() {
        view.clearTrackables();
    }

    public void showInitialState() {
        getView().hideModeSpinner();
    }

    public void closePanel() {
        getView().hideLoading();
    }

    public void confirmExit() {
        getView().confirmExit();
    }

    /**
     * Keeps the context for dialogs built in onActivityResult, then clears every flag and the
     * search state and hides the help and username controls; each reset pushes its state to controlsView
     * through refresh().
     */
    @Override
    public void attach(MainController.MainView2 view, Context context) {
        super.attach(view, context);
        context2 = context;
        resetFlags();
        resetSearchState();
        hideControls();
    }

    public void refreshStep() {
        runNextStep();
    }

    public void updateState() {
        // resetFlags clears every action flag and refreshes once; the rest of this method only
        // raises flags. So while the controller is listening, none are set and only the list-mode
        // button, read live in refresh, can show.
        resetFlags();
        if (!controller.isListening()) {
            noGraph = false;
            replacing = false;
            statusWrong = false;
            scanning = false;
            needsBattery = false;
            waiting = false;

            // The help control is offered unless the controller is waiting for a photo.
            allowScan = true;
            if (controller.isPhotoRequired()) {
                allowScan = false;
            }

            // Outside installation only the attention marker can be raised, and only when the
            // beacon list needs attention and no photo is pending.
            if (!controller.isInstalling()) {
                if (controller.getBeaconList().needsAttention() && !controller.isPhotoRequired()) {
                    batteryMismatch = true;
                }
            } else {
                // Installing with no current beacon shows the add control. A writable current
                // beacon shows the menu and move controls and clears the attention marker; a
                // read-only one adds nothing. Example: installing, read-only beacon, no photo
                // needed, so only allowScan is true.
                BeaconDevice current = controller.getCurrentBeacon();
                if (current == null) {
                    noGraph = true;
                } else if (!current.isReadOnly()) {
                    needsBattery = true;
                    statusWrong = true;
                    batteryMismatch = false;
                }
            }
        }
        refresh();
    }

    /**
     * True only when a view is attached and it has a host activity. showDialog and showToast skip
     * their work otherwise, while the other methods call getView() without this check.
     */
    public boolean hasView() {
        return getView() != null && getView().getHostActivity() != null;
    }

    public void onBeaconCapture() {
        // When the current beacon's action label is "Replace beacon", in any case, the beacon is
        // unlocked with false before capture starts. submitLabel makes the same check before
        // passing typed input on.
        if(controller.getCurrentBeacon() != null && controller.getCurrentBeacon().getActionLabel() != null && controller.getCurrentBeacon().getActionLabel().equalsIgnoreCase("Replace beacon"))
        {
            controller.unlockBeacon(false);
        }
        startCapture();
    }

    public void onBeaconInstall() {
        controller.createNewBeacon();
        resetFlagsAndRefresh();
    }


    public void onBatteriesChanged() {
        // The action bar is shown again before the controller acts, and updateState afterwards
        // recomputes the buttons from the controller's new state.
        resetBeaconView();
        controller.reopenBeacon();
        updateState();
    }


    public void onDeleteBeacon() {
        controller.markBeaconInstalled();
    }

    public void onBatteryCheck() {
        controller.startBluespotEmulation();
    }


    public void onNewBeacon() {
        controller.showBeaconLabel();
        resetFlagsAndRefresh();
    }


    public void onSynchronize() {
        controller.showBeaconInfo();
    }


    public void onConfirm() {
        resetBeaconView();
        controller.onBeaconAction();
        updateState();
    }


    public void showBeaconList() {
        controlsView.toggleKeyPopup();
    }

    public void submitLabel(String value) {
        if(controller.getCurrentBeacon() != null && controller.getCurrentBeacon().getActionLabel() != null && controller.getCurrentBeacon().getActionLabel().equalsIgnoreCase("Replace beacon"))
        {
            controller.unlockBeacon(false);
        }
        controller.handleLabelInput(value);
    }

    public void onContinueSearch() {
        // Without a current beacon nothing happens and no flags change.
        if (controller.getCurrentBeacon() != null) {
            controller.setBeaconReadyToEdit();
            resetFlagsAndRefresh();
        }
    }

    public void showLabel(String value) {
        controlsView.setLabelText(value);
    }

    public void runNextStep() {
        // Picks the label-entry mode. Installing with a current beacon that is no longer pending
        // opens search ("Set" action, full label list); every other case opens find. Example:
        // installing with no current beacon leads to startFind.
        BeaconDevice beacon = controller.getCurrentBeacon();
        if (controller.isInstalling() && beacon != null && !beacon.isPending()) {
            startSearch();
        } else {
            startFind();
        }
    }

    public void showBeaconId(String value) {
        // The identifier is shown through the label error field and the barcode button is hidden,
        // but the next refresh sets that button back from the visible flag.
        controlsView.setLabelError(value);
        controlsView.setBarcodeButtonVisible(false);
    }

    public void showBatteryCount(int current, int installed) {
        controlsView.showCheckedCount(current, installed);
    }

    public void showMessageText(String value) {
        getView().setProgressMessage(value);
    }


    public void showBatteryMismatch(String code, int seenBatteries, int configuredBatteries) {
        // Shown with builder.show() instead of showDialog, so there is no hasView check. It cannot
        // be cancelled, and its only button leads to the install-failure dialog for the same code.
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Battery number mismatch");
        builder.setMessage("Issue after insertion of battery for beacon " + code + "\n\n"
                + "The number of batteries seen by the beacon: " + seenBatteries + ", is different from the configuration of the your site: " + configuredBatteries);

        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showInstallFailure(code);
            }
        });
        builder.show();
    }


    public void confirmBeaconDelete(String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Beacon delete ?");
        builder.setMessage("Do you want to delete beacon " + code + " ?");

        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The current beacon is read when the button is clicked, not when the dialog was
                // built, so removal is skipped if there is none by then.
                if (controller.getCurrentBeacon() != null) {
                    controller.removeBeacon();
                }
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Nothing is removed on cancel: the selection is cleared and then set to the
                // controller's current beacon again.
                dialog.dismiss();
                controller.clearSelection();
                controller.selectBeacon(controller.getCurrentBeacon());
            }
        });
        showDialog(builder.create());
    }

    public void showProgress(int progress) {
        getView().showBeaconInfoDialog(progress);
    }

    public void showBluespotStatusError(String code) {
        // Same flow as showBatteryMismatch: not cancelable, and OK opens the install-failure
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Bluespot status");
        builder.setMessage("Issue after installation of beacon " + code + "\n\n"
                + "The status of bluespot is wrong.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showInstallFailure(code);
            }
        });
        builder.show();
    }

    public void showActionName(String msg) {
        getView().showModeName(msg);
    }

    public void showInstallFailure(String code) {
        // Expects a current beacon. The text depends on its action label: "Replace battery" gets
        // re-insert advice, and any other label is named with the code. Example: label "Install"
        // and code "X1" give "Install X1 failed. Please check battery and retry." followed by the
        // support hint.
        String msg = "";
        if(!"Replace battery".equals(controller.getCurrentBeacon().getActionLabel()))
        {
            msg = controller.getCurrentBeacon().getActionLabel() + " " + code + " failed. Please check battery and retry." + "\n" + "If you have already retried, the beacon might need maintenance. Please contact the support team.";
        }
        else
        {
            msg = "Try re-inserting the batteries and hit retry." + "\n" + "If you have already retried, the beacon might need maintenance. Please contact the support team.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle(R.string.mapviewtoast_checking_beacon);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.allviews_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Retry picks the step to repeat. A named beacon reruns installation, or
                // startInstallIfNeeded for "Replace battery". An unnamed one runs encryption when
                // the site has client info, configuration for "Synchronize Adv ID", and otherwise
                // a beacon check.
                if (controller.getCurrentBeacon().hasBeaconName()) {
                    switch(controller.getCurrentBeacon().getActionLabel()) {

                        case "Replace battery":
                            controller.startInstallIfNeeded();
                            break;

                        default:
                            controller.runInstallation(false);
                            break;
                    }
                } else {
                    if (controller.getSession().getSiteData().getSite().getClientInfo() != null) {
                        controller.launchEncryptionTask(true);
                    } else if(controller.getCurrentBeacon().getActionLabel().equals("Synchronize Adv ID")) {controller.launchConfigurationTask(false);}
                    else {controller.startBeaconCheck();}
                }
            }
        });

        // The continue-without-check option appears only when settings allow it, the beacon has no
        // name and the label is not "Synchronize Adv ID". Its hint is appended to msg, which is
        // why setMessage runs only after this block.
        if (NaoSettings.getInstance().allowContinueWithoutCheck && !controller.getCurrentBeacon().hasBeaconName() && !controller.getCurrentBeacon().getActionLabel().equals("Synchronize Adv ID")) {
            msg += "\n" + "Otherwise, you continue without checking the beacon. ";
            builder.setNeutralButton(R.string.allviews_continue_without, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.onUnknownBeacon(controller.getCurrentBeacon().getCustomAdvId());
                }
            });
        }

        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            // Cancel clears the selection and hides the loading indicator through closePanel.
            public void onClick(DialogInterface dialog, int id) {
                controller.clearSelection();
                closePanel();
            }
        });
        builder.setMessage(msg);
        showDialog(builder.create());
    }

    public void showProgressMessage(String title, String msg) {
        // msg is joined directly to "please wait...", so callers supply any separating space:
        // "Saving " gives "Saving please wait...".
        getView().updateStatus(title, msg + "please wait...", false, false);
    }


    public void resetFlagsAndRefresh() {
        // Starts from all action flags cleared and trackables removed, then shows only the valid
        // and cancel controls. refresh runs twice: once inside resetFlags and once at the end.
        resetFlags();
        reloadData();
        pendingReload = true;
        saving = true;
        refresh();
    }

    public void showDialog(AlertDialog dialog) {
        // Dialogs passed here are dropped silently when there is no host activity.
        if (hasView()) {
            getView().showDialog(dialog);
        }
    }

    public void setBeaconBattery(String adv, int battery) {
        controlsView.showColoredLabel(adv, battery);
    }

    public void resetBeaconView() {
        view.showActionBar();
    }

    public void confirmBeaconReplace(String newCode) {
        String msg = "Do you want to replace selected Beacon with beacon " + newCode + " ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Beacon replacement?");
        builder.setMessage(msg);
        // Confirm installs the current beacon under the new label; cancel puts the current
        // beacon's getCustomAdvId value back into the label field.
        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (controller.getCurrentBeacon() != null) {
                    controller.installWithLabel(newCode);
                }
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (controller.getCurrentBeacon() != null) {
                    showLabel(controller.getCurrentBeacon().getCustomAdvId());
                }
            }
        });
        showDialog(builder.create());
    }

    public void enterBatteryMode() {
        // The flag is set before the controller's configurator starts; exitBatteryMode undoes
        // both.
        inBatteryMode = true;
        getConfigurator().start();
    }

    public void chooseBeaconType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Select beacon type");
        builder.setMessage("Please choose the type of beacon you are installing");
        // Not cancelable, so one of the two choices must be picked. LISTENER sets the current
        // beacon's encrypted flag to true, BEACON sets it to false.
        builder.setCancelable(false);
        builder.setPositiveButton("LISTENER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                controller.getCurrentBeacon().setEncrypted(true);
            }
        });
        builder.setNegativeButton("BEACON", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                controller.getCurrentBeacon().setEncrypted(false);
            }
        });

        showDialog(builder.create());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 2 is the barcode capture started by startCapture.
        if (requestCode == 2) {
            String log;
            if (resultCode == Activity.RESULT_OK) {
                String actual = intent.getStringExtra("SCAN_RESULT");

                // Keeps the part from the first colon on, then strips every colon: "AB:12:34"
                // becomes ":12:34" and then "1234". A value without colons passes through
                // unchanged. An empty result is only logged, not passed on.
                if(actual.contains(":"))
                {
                    actual = actual.substring(actual.indexOf(":"));
                }

                actual = actual.replaceAll(":","");
                if (!actual.isEmpty()) {
                    controller.handleLabelInput(actual);
                    log = "Scan successful";
                } else {
                    log = "Scan unsuccessful : " + intent.getStringExtra("SCAN_RESULT");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled result that still carries a scan value counts as a scanner failure:
                // the user is told to type the label and the selection is cleared.
                if (intent != null && intent.getStringExtra("SCAN_RESULT") != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context2).create();
                    alertDialog.setTitle("Scan issue");
                    alertDialog.setMessage("Issue with Barcode Scanner. Please try typing beacon label manually.");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    showDialog(alertDialog);
                    log = "Scan unsuccessful : " + intent.getStringExtra("SCAN_RESULT");
                    controller.clearSelection();
                } else {
                    log = "Scan unsuccessful";
                }
            } else {
                // Any other result code returns without logging.
                return;
            }

            Log.i("BluespotControlPanel", log);
        } else if (requestCode == 1) {
            // Code 1 reports whether the photo was saved.
            controller.onPhotoSaved(resultCode == Activity.RESULT_OK);
        }
    }

    public void exitBatteryMode() {
        inBatteryMode = false;
        getConfigurator().stop();
    }


    public void showBeaconBlacklisted(String oldBeacon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getHostActivity());
        builder.setTitle("Beacon already replaced");
        builder.setMessage("After being replaced, beacon " + oldBeacon + " was blacklisted for this site. Please use another beacon.");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4 is the camera permission asked for by startCapture; a grant starts capture again.
        // Code 5 leads to a photo of the current beacon. An empty grant array is ignored.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            }
        } else if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                controller.takePhoto(controller.getCurrentBeacon());
            }
        }
    }

    public void showInsertBatteries(String s) {
        getView().updateStatus(s, "Insert batteries and wait for synchronization", false, false);
    }

    /**
     * Flags copied to controls by refresh. resetFlags clears the action flags; listing, searching,
     * showingAll and visible form the label-entry mode, which startSearch, startFind and
     * setSearchMode set and resetSearchState clears.
     */
    public boolean allowScan;
    public boolean noGraph;
    public boolean pendingReload;
    public boolean statusWrong;
    public boolean scanning;
    public boolean saving;
    public boolean replacing;
    public boolean needsBattery;
    public boolean waiting;
    /**
     * Set only by updateState; refresh turns it into the needs-attention marker.
     */
    private boolean batteryMismatch;
    public boolean listing;
    public boolean searching;
    public boolean showingAll;
    public boolean visible;

    /**
     * Each flag drives exactly one controlsView setter. The remember-me state is read live from the
     * controller rather than from a flag.
     */
    @Override
    public void refresh() {


        controlsView.setHelpButtonVisible(allowScan);
        controlsView.setAddButtonVisible(noGraph);
        controlsView.setValidButtonVisible(pendingReload);
        controlsView.setMoveButtonVisible(statusWrong);
        controlsView.setGarbageButtonVisible(scanning);
        controlsView.setEditButtonVisible(replacing);
        controlsView.setMenuButtonVisible(needsBattery);
        controlsView.setEmulateButtonVisible(waiting);
        controlsView.setCancelButtonVisible(saving);
        controlsView.setLabelBoxVisible(listing);

        controlsView.setSearchIconVisible(searching);

        controlsView.setEditIconVisible(showingAll);
        controlsView.setBarcodeButtonVisible(visible);

        // The list-mode button follows the controller directly, so it can change on refresh even
        // when no flag changed.
        controlsView.setListModeButtonVisible(controller.isListening());
        controlsView.setNeedsAttention(batteryMismatch);
    }

    // Functions

    public void startCapture() {
        // When requestPermission returns true, the capture screen opens after 200 ms with request
        // code 2, so its result reaches onActivityResult. Otherwise nothing happens here, and a
        // grant under code 4 calls this method again.
        if (PermissionHelper.requestPermission(controller.getSession().getActivity(), Manifest.permission.CAMERA,
                4, "You must validate a permission to use this feature", null)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getView().getHostActivity(), CaptureView.class);
                    controller.getSession().getActivity().startActivityForResult(intent, 2);
                }
            }, 200);
        }
    }

    public void startSearch() {
        // Enters search mode ("Set" action, every label offered) unless already in it: with
        // showingAll true and searching false, a second call does nothing.
        if (!showingAll || searching) {
            controlsView.setLabelChoices(controller.getBeaconList().getAllLabels());
            listing = true;
            searching = false;
            showingAll = true;
            visible = true;
            controlsView.setImeActionLabel("Set");
            refresh();
        }
    }

    public void startFind() {
        // Already in find mode (searching without showingAll) returns early, so repeated calls
        // keep the current choices.
        if (!showingAll && searching) {
            return;
        }

        Collection<String> available = controller.getBeaconList().getRemovedNames();
        // During installation the removed names are offered when there are any; otherwise all
        // labels are offered.
        if (!available.isEmpty() && controller.isInstalling()) {
            controlsView.setLabelChoices(available);
        } else {
            controlsView.setLabelChoices(controller.getBeaconList().getAllLabels());
        }

        listing = true;
        searching = true;
        showingAll = false;
        // The barcode button is raised only when not listening; while listening, visible keeps its
        // previous value.
        if (!controller.isListening()) {
            visible = true;
        }
        controlsView.setImeActionLabel("Find");
        refresh();
    }

    public void pauseSearch() {
        controlsView.clearLabelFocus();
    }

    public void toggleBatteryMode() {
        if (inBatteryMode) {
            exitBatteryMode();
        } else {
            enterBatteryMode();
        }
    }



    public void resetFlags() {
        // The four label-entry flags are left alone; resetSearchState clears those.
        allowScan = false;
        noGraph = false;
        pendingReload = false;
        statusWrong = false;
        scanning = false;
        saving = false;
        replacing = false;
        needsBattery = false;
        waiting = false;
        batteryMismatch = false;
        refresh();
    }

    public void showToast(String label) {
        if (hasView()) {
            getView().showNotice(label);
        }
    }

    public void hideControls() {
        controlsView.setCheckedLogoVisible(false);
        controlsView.setCheckedCountVisible(false);
    }

    public void resetSearchState() {
        listing = false;
        searching = false;
        showingAll = false;
        visible = false;
        refresh();
    }

    public void showControls() {
        controlsView.setCheckedLogoVisible(true);
        controlsView.setCheckedCountVisible(true);
    }

    public void setSearchMode() {
        // Sets the same mode flags as startFind but leaves the label choices and the IME action
        // label unchanged.
        listing = true;
        searching = true;
        showingAll = false;
        if (!controller.isListening()) {
            visible = true;
        }
        refresh();
    }

    private com.telmeno.beacon.install.BeaconConfManager getConfigurator() {
        return controller.getConfigurator();
    }
}
