/*
 * Hosts the download dialog and acts as the downloader library's client. It starts the expansion
 * download service when the library reports that a download is needed, connects a client stub to
 * it, and forwards progress, state changes and the service proxy to DownloaderFragment. onCreate
 * first tears down any earlier stub, proxy and service, then adds the dialog, starts the service
 * and creates the stub; onStart connects that stub, and once connected the library calls
 * onServiceConnected. The activity stored in OBBHelper.mainActivity is used both to build the
 * pending intent and as a condition for forwarding callbacks. onDestroy runs the same teardown as
 * onCreate.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.veldatro.plugins.utilities.Util;


public class OBBDownloaderActivity extends AppCompatActivity implements IDownloaderClient {

    /**
     * Tag under which the dialog is registered, so addFragment can find one the fragment manager
     * already holds.
     */
    private static final String FRAGMENT_TAG ="DownloaderFragment" ;
    /**
     * Created by startDownloadProcess only when a download is needed, connected in onStart, and
     * disconnected and set to null by stopDownloadProcess.
     */
    private IStub downloaderClientStub;                                                             //Downloader client
    private IDownloaderService remoteService;                                                       //Remote service
    /**
     * Only the instance created by addFragment; the forwarding methods do nothing while this is
     * null.
     */
    private DownloaderFragment downloaderFragment;

    /**
     * Two checks prevent a second dialog: the field, and a fragment already registered under the
     * tag. In the second case the field stays null, so the callbacks below are not forwarded to
     * that fragment.
     */
    private void addFragment() {
        try{
        if(downloaderFragment!=null && downloaderFragment.isAdded())
        return;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();                           //setup fragmrnt transactions
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);                //find fragment by tag
            if(fragment!=null && fragment.isAdded())
            return;
            downloaderFragment = new DownloaderFragment();                                              //starting the fragment
            downloaderFragment.show(fragmentTransaction, FRAGMENT_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
        
    }

    /**
     * Shared with DownloaderFragment for its offline checks.
     */
    static boolean isInternetConnected(Context context){
        return Util.isNetworkConnected(context);
    }
    private void printLog(String msg){
        Log.d("OBBDownloader","OBBDownloader->>"+msg);
    }


    /**
     * Below API 26 the screen is locked to sensor landscape. After super.onCreate the order is
     * teardown, dialog, then start, so that startDownloadProcess always creates a fresh stub and
     * the dialog exists before any callback arrives.
     */
    @Override
    protected void onCreate(Bundle bundle) {                                                        //overriding on create method
        try {
             if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)                                         //check build version
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        }
        catch(Exception e)
        {
        }
        printLog("onCreate");
        try{
        super.onCreate(bundle);                                                                     //super.oncreate()
        stopDownloadProcess();                                                                     //before starting the download process
        addFragment();                                                                              //adding fragment
            startDownloadProcess();                                                                     //start Downloading process here
    } catch (Exception e) {
        e.printStackTrace();
    }
    catch (Error error){
        error.printStackTrace();
    }
}
    /**
     * Disconnects the stub, asks the service to pause, and stops it before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        try {
            printLog("onDestroy");
            stopDownloadProcess();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress is forwarded only while both the dialog and OBBHelper.mainActivity are set.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo downloadProgressInfo) {                    //overriding onDowmnloadProgress
        printLog("onDownloadProgress called Activity");
        try{
            if(downloaderFragment!=null && OBBHelper.mainActivity!=null)
                downloaderFragment.onDownloadProgress(downloadProgressInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {                                              //overriding onDownlaodStateChnaged
        try {
            printLog("onDownloadStateChanged called Activity");
            if(downloaderFragment!=null && OBBHelper.mainActivity!=null)
                  downloaderFragment.onDownloadStateChanged(newState);                        //onDownloadStateChanged
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the service messenger in a proxy, registers this client's messenger with it so that
     * callbacks arrive here, asks it to continue, and then gives the proxy to the dialog for its
     * buttons. Nothing happens while OBBHelper.mainActivity is null.
     */
    @Override
    public void onServiceConnected(Messenger messenger) {                                          //overriding method for service connection
        try {
            printLog("onServiceConnected called Activity");
            if (OBBHelper.mainActivity!=null) {
                remoteService = DownloaderServiceMarshaller.CreateProxy(messenger);                       //remote Service
                remoteService.onClientUpdated(downloaderClientStub.getMessenger());                      //client update
                remoteService.requestContinueDownload();                                                //continue download

                if (downloaderFragment != null)
                    downloaderFragment.onServiceConnected(remoteService);
            }
        } catch (Exception e) {                                                                         //catching exception
            e.printStackTrace();
        }
    }

    /**
     * The stub is null when startDownloadProcess found no download needed or failed, and then
     * nothing connects. Because onCreate runs first, any stub it created exists by now.
     */
    @Override
    protected void onStart() {                                                                      //oerriding onstart
        try{
             printLog("onStart");
        if(downloaderClientStub!=null)
         downloaderClientStub.connect(this);                                                    //downloader client connect
        super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; the stub stays connected until stopDownloadProcess runs from onDestroy.
     */
    @Override
    protected void onStop() {                                                                       //overriding Ostop method
        try{
        printLog("onStop");
        super.onStop();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Disconnects the client stub, asks the service to pause and then drops the proxy, and stops
     * the download service. Setting the fields to null makes a second call skip those steps, and
     * stopping a service that is not running has no effect.
     */
    private void stopDownloadProcess() {                                                           //Steps before downloading process
        try{
            //Before starting the download Activity Below steps we need to do
        if(downloaderClientStub!=null)
        {
            downloaderClientStub.disconnect(this);                                                  //disconnect downloader client
            downloaderClientStub =null;
        }
        if(remoteService!=null) {                                                                   //if remote service is set
            remoteService.requestPauseDownload();                                                   //request pause Download
            remoteService = null;
        }
         Intent intent = new Intent(this, OBBDownloaderService.class);                                //Downloader service
            stopService(intent);
        }
       catch(Exception exception)
       {
            exception.printStackTrace();
       }
       catch(Error error)
       {
            error.printStackTrace();
      }
    }

        /**
         * Asks the library to start the download service if the expansion file still needs
         * downloading, with a pending intent that opens the class of the activity stored in
         * OBBHelper.mainActivity.
         */
        void startDownloadProcess() {
               if(OBBHelper.mainActivity==null)
                   finish();
             try {
                Intent intent = new Intent(OBBHelper.mainActivity, OBBHelper.mainActivity.getClass());      //intent
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras; Android 12 refuses one without FLAG_IMMUTABLE or FLAG_MUTABLE
                // when the app targets SDK 31 or more.
                PendingIntent pendingIntent = PendingIntent.getActivity(OBBHelper.mainActivity,
                       0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));            //setting pendingIntent
               // When a download is needed, a stub is created here for onStart to connect. When
               // none is needed, the activity finishes at once and the dialog goes with it.
               int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired
                        (OBBHelper.mainActivity, pendingIntent, OBBDownloaderService.class);                //start downloading if required
                printLog("resultCode: " + startResult);
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {                 //if start Result is not Downloading Required
                      downloaderClientStub =DownloaderClientMarshaller.CreateStub                    //create Stub
                         (this, OBBDownloaderService.class);
                    } else{
                      printLog("No need to download obb, start game");
                      finish();}
        }

      catch(Exception e)
         {
          e.printStackTrace();
         }
        catch(Error error)
         {
            error.printStackTrace();
        }
     }




}
