/*
 * Decides whether the main expansion (OBB) file for the installed version code must be downloaded
 * and, if so, opens OBBDownloaderActivity, asking the user first unless consent has already been
 * recorded. startOBBDownload stores its context as the static mainActivity, which the consent
 * dialog, the sizing code and OBBDownloaderActivity all read, so it must run before any of them.
 * Consent is kept as an int in shared preferences and becomes 1 once the user taps start.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.expansion.downloader.Helpers;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.Util;

import java.io.File;

public class OBBHelper {

   /**
    * Set only by startOBBDownload; read here and by OBBDownloaderActivity.
    */
   static Activity mainActivity;



    /**
     * Reuses the download dialog layout with only its consent view made visible. Quit closes the
     * dialog and finishes mainActivity. Start records consent, so later calls without force skip
     * this dialog, and then opens the download activity. The dialog cannot be cancelled, so one of
     * the two buttons must be used.
     */
    private static void askConsentForDownload() {                                                //asking for consent
        Log.d("OBB","askConstantForDownload");
        final View view = mainActivity.getLayoutInflater().inflate(R.layout.obb_downloader_dialog,
                null);                                                                              //inflating downloader dialog
        view.findViewById(R.id.downloadConsentView).setVisibility(View.VISIBLE);                     //show download consent view
        final AlertDialog dialog = new AlertDialog.Builder(mainActivity,R.style.Theme_AppCompat_Dialog).
                setCancelable(false).
                       setView(view).create();
        view.findViewById(R.id.quitButton).setOnClickListener(new View.OnClickListener() {          //set Click Listener to quit button
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mainActivity.finish();                                                      //dismiss views
            }
        });
        view.findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {        //set on click listener to startbutton
            @Override
            public void onClick(View view) {
                setConsentAsked(view.getContext(),true);                                            //set consent asked
                dialog.dismiss();                                                                   //dialog is dismissed
                startDownload();                                                                    //downlaod started
            }
        });
        dialog.show();
        // Sized to 70% of the screen width after it is shown.
        setDialogProperties(dialog);
    }
    /**
     * A file of length 0 counts as missing, so a download is then still required.
     */
    private static boolean doesFileExist(Context context,String fileName) {
        File file = new File(Helpers.generateSaveFileName(context, fileName));
        Log.d("OBBDownloader","isOBbFileExist: "+file.exists()+", Length: "+file.length());
        return file.exists()&&file.length()>0;
    }
    /**
     * Returns 0 if the package lookup fails, and the expected file name is then built with version
     * 0.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;}catch (Exception e)
        {
        e.printStackTrace();
        }
            return 0;
    }
    /**
     * Only a stored value of exactly 1 counts as consent.
     */
    private static boolean isConsentAsked(Context context) {
        boolean consentAsked= Util.getIntFromSharedPref(context,"OBB_DOWNLOAD_CONSENT_ASKED")==1;                 //checking download Consent
        Log.d("OBBDownloader","isConsentAsked: "+ consentAsked);
        return consentAsked;
    }
    /**
     * Builds the main expansion file name for the app's version code and reports a download as
     * required when that file is missing or empty.
     */
    public static boolean isOBBDownloadRequired(Context context) {                          //checking obb Download Required
         String fileName= Helpers.getExpansionAPKFileName(context,true,getVersionCode(context));
        Log.d("OBBDownloader","fileName: "+fileName);
        return !doesFileExist(context,fileName);
    }
    /**
     * Stores 1 for true and 0 for false, the values isConsentAsked compares against.
     */
    private static void setConsentAsked(Context context,boolean value) {
        Util.putIntInSharedPref(context,"OBB_DOWNLOAD_CONSENT_ASKED",value?1:0);
    }
    private static void setDialogProperties(Dialog dialog) {
        if(dialog==null||dialog.getWindow()==null)
            return;

        double width=Util.getScreenWidth(mainActivity)*.7;
            dialog.getWindow().setLayout((int) width,
                    WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private static void startDownload() {
        mainActivity.startActivity(new Intent(mainActivity, OBBDownloaderActivity.class));
    }

    /**
     * context must be an Activity, because it is cast and stored as mainActivity. Returns at once
     * when the file is already present. With isForce true, the consent dialog is shown even if
     * consent was recorded before.
     */
    public static void startOBBDownload(Context context,boolean isForce) {             //Require Function called from Unity
        Log.d("OBBDownloader","startOBBDownload from Unity");
        mainActivity=(Activity)context;
        if(!isOBBDownloadRequired(context))
            return;
        if(!isForce &&isConsentAsked(context))
            startDownload();
        else{
            askConsentForDownload();
       }
    }


}
