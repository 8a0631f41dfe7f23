/*
 * Shows the expansion-file download dialog and turns the downloader callbacks that the hosting
 * activity forwards into view updates and service requests. The activity hands over the service
 * proxy through onServiceConnected and passes on state changes and progress. onStart sizes the
 * dialog and binds the view fields, so those fields stay null until then; updates that arrive
 * earlier are stopped by null checks or by the catch blocks. downloadState, isPaused and
 * networkType are shared by the progress, state and click paths: setState records the state that
 * the pause label reads, and each progress update forces state 4 and checks for a move off mobile
 * data. The buttons pause or resume through the remote service, allow cellular download, open
 * Wi-Fi settings, or end or restart the app process.
 */
package com.veldatro.plugins.obbdownloader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class DownloaderFragment extends AppCompatDialogFragment implements View.OnClickListener {           //implementing OnClickListener for Pause,Resume and Cancel button

    /**
     * Three alternative panels: the progress dashboard, the completion panel and the
     * cellular-approval message; onDownloadStateChanged and showDownloadCompleteView switch
     * between them.
     */
    private View downloadDashboardView, downloadCompleteDashboard,cellMessageView;
    private ProgressBar progressBarView;
    private TextView statusTextView, progressFractionView, progressPercentageView, titleTxtView, averageSpeedView, timeRemainingView;
    private Button pauseButton;
    /**
     * Pause flag last applied to the button; onClick reads it to choose between pause and continue
     * requests.
     */
    private boolean isPaused;
    /**
     * Null until the activity calls onServiceConnected; every use checks for null first.
     */
    private IDownloaderService remoteService;
    /**
     * Last state recorded by setState; it starts at 0, and is set to 6 whenever setState finds no
     * internet connection.
     */
    private int downloadState;
    /**
     * Last network type seen. It starts at -1, so the pause-and-resume in setNetworkType cannot
     * fire until mobile data has been recorded at least once.
     */
    private int networkType=-1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is built, which happens before onCreateView.
        setStyle(STYLE_NORMAL,R.style.Theme_AppCompat_Dialog);
    }

    /**
     * Returns null if inflation throws; getView() is then null in onStart and initializeUI returns
     * without binding anything.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.obb_downloader_dialog, container, false);

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Binds every view field and registers this fragment as the click listener for all five
     * buttons, which onClick tells apart by id. Runs from onStart, so it binds again each time the
     * dialog starts.
     */
    private void initializeUI(View v) {

        if (v == null){
            return;}
        try {
            titleTxtView     = v.findViewById(R.id.txtViewTitle);
            progressBarView  = v.findViewById(R.id.progressBar);
            statusTextView   = v.findViewById(R.id.statusText);
            progressFractionView    = v.findViewById(R.id.progressAsFraction);
            progressPercentageView  = v.findViewById(R.id.progressAsPercentage);
            averageSpeedView     = v.findViewById(R.id.progressAverageSpeed);
            timeRemainingView     = v.findViewById(R.id.progressTimeRemaining);
            downloadDashboardView = v.findViewById(R.id.downloaderDashboard);
            downloadCompleteDashboard = v.findViewById(R.id.downloadCompleteDashboard);
            cellMessageView = v.findViewById(R.id.approveCellular);
            pauseButton = v.findViewById(R.id.pauseButton);                               //initialize pause Button
            pauseButton.setOnClickListener(this);                                       //set pause Button  action listener
            v.findViewById(R.id.wifiSettingsButton).setOnClickListener(this);
            v.findViewById(R.id.resumeOverCellular).setOnClickListener(this);
            v.findViewById(R.id.cancelButton).setOnClickListener(this);
            v.findViewById(R.id.restartGameButton).setOnClickListener(this);
            // MULTIPLY blends the progress colour into the indeterminate animation, tinting the
            // spinner shown while the state is idle or unknown.
            progressBarView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress),
                    PorterDuff.Mode.MULTIPLY);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Stops the download service first, then finishes every activity sharing this task's affinity,
     * then ends the process with status 0.
     */
    private void quitApplication() {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), OBBDownloaderService.class);                     //initialize downlaoder service
                getActivity().stopService(intent);
                getActivity().finishAffinity();                                                     //finish the main activity
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the download service, starts the app's launch activity as the root of a cleared task,
     * then ends the process. If the package has no launch intent, only the service is stopped and
     * the app keeps running.
     */
    private void restartApplication() {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), OBBDownloaderService.class);
                getActivity().stopService(intent);
                Intent i = getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getActivity().getPackageName() );
                if (i != null) {
                    startActivity(Intent.makeRestartActivityTask(i.getComponent()));
                    Runtime.getRuntime().exit(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the resume text only when paused is true and downloadState is not 4. Example: a pause
     * click during progress updates (downloadState 4) sets isPaused to true but leaves the pause
     * text, so the next click still sends requestContinueDownload. The early return when the
     * button is unbound also leaves isPaused unchanged.
     */
    private void setButtonPausedState(boolean paused) {                                             //set Status as paused
        try {
            Log.d("OBBDownloader","isPaused: "+paused);
            if (pauseButton == null) return;
            isPaused = paused;
            int stringResourceID = paused&&(downloadState!=4) ?
                    R.string.text_button_resume : R.string.text_button_pause;           //no resume label while downloading
            pauseButton.setText(stringResourceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog non-cancelable, so back presses and outside touches cannot close it, and
     * sets its width to 70% of the screen. Example: a 1080 px wide screen gives 1080 * 0.7 = 756
     * px, with the height wrapping the content.
     */
    private void setDialogProperties() {
        try {
            if(getDialog()==null || getContext()==null || getDialog().getWindow()==null)
                return;
            getDialog().setCancelable(false);
            double width=Util.getScreenWidth(getContext())*.7;
            try {
                getDialog().getWindow().setLayout((int) width,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every progress update and records when the network is mobile data. When the type
     * later changes while the service is connected, the download is paused and then resumed 4
     * seconds later. networkType takes the new type first, so one switch triggers one cycle.
     */
    private void setNetworkType() {
        try {
            if(getContext()==null)
                return;
            if(Util.checkNetworkType(getContext())==ConnectivityManager.TYPE_MOBILE)
                networkType=ConnectivityManager.TYPE_MOBILE;
            Log.d("OBBDownloader","Last: "+networkType+", NetworkType: "+Util.checkNetworkType(getContext()));
            if(networkType==ConnectivityManager.TYPE_MOBILE && Util.checkNetworkType(getContext())!=ConnectivityManager.TYPE_MOBILE &&
                    remoteService!=null){
                networkType= Util.checkNetworkType(getContext());
                // The pause, the 4-second sleep and the continue request run on a new thread, so
                // the wait does not block the UI thread that delivers progress updates.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("OBBDownloader","Requesting Pause Download");
                            remoteService.requestPauseDownload();
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("OBBDownloader","Resume Pause Download");
                            remoteService.requestContinueDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Without internet, the state is forced to 6 whatever newState is. With internet, only a
     * change of state is recorded, and only then is the status text set. downloadState is updated
     * even when the text view is not bound yet, so a later call with the same state does not set
     * the text. Because progress updates keep calling with 4, the cellular or Wi-Fi text keeps
     * whichever value it got on the first switch to 4.
     */
    private void setState(int newState) {                                                           //set Downlaoing State.
        try {
            if(getContext() == null)                                                                //check if null
            return;
            boolean isInternetConnected = OBBDownloaderActivity.isInternetConnected(getContext());  //check internet connectivity
                if(isInternetConnected) {                                                           //if internet is connected
                                  if (downloadState != newState) {
                                       downloadState = newState;
                                       if (statusTextView != null && getContext() != null) {
                                      Log.d("OBBDownloader", "State: " + newState + ", NetworkType: " +
                                        Util.checkNetworkType(getContext()));
                    // State 4 gets a text that depends on the current network type instead of the
                    // library's string for the state.
                    if (newState == 4) {                                                            //if downloading
                        boolean onMobileData = Util.checkNetworkType(getContext()) == ConnectivityManager.TYPE_MOBILE;
                        statusTextView.setText(onMobileData ?
                                R.string.text_download_using_cellular : R.string.text_download_using_wifi);
                    } else
                        statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
                }

            }

        } else{
            // The offline branch does not check statusTextView for null; if it is unbound, the
            // exception is caught below before downloadState is set to 6.
            statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(6));
            downloadState=6; }}catch (Exception e) {
            e.printStackTrace();
        }
           }
    /**
     * Leaves the cellular message and the progress dashboard GONE, so they take no layout space,
     * and shows only the completion panel with its restart button.
     */
    private void showDownloadCompleteView() {
        try {
            titleTxtView.setText(R.string.obb_download_complete_popup_title);
            cellMessageView.setVisibility(View.INVISIBLE);
            cellMessageView.setVisibility(View.GONE);
            downloadDashboardView.setVisibility(View.INVISIBLE);                                      //hide downlaod dashboard
            downloadDashboardView.setVisibility(View.GONE);
            downloadCompleteDashboard.setVisibility(View.VISIBLE);    //show download complete dashboard
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Buttons are matched by view id. The cellular button sets the cellular download flag before
     * asking the service to continue, then hides the approval message.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.resumeOverCellular) {                                            //resume over cellular network
                if (remoteService != null) {
                    remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR); //download over cellular
                    remoteService.requestContinueDownload();
                    cellMessageView.setVisibility(View.GONE);
                }
            } else if (view.getId() == R.id.wifiSettingsButton) {                                     //open wifi settings
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));            //start wifi activity
            } else if (view.getId() == R.id.pauseButton) {                                             //pause button clicked
                if (remoteService != null) {
                    if (isPaused)
                        remoteService.requestContinueDownload();
                    else
                        remoteService.requestPauseDownload();                                          //pause downlaod
                }
                // Runs even when remoteService is null, so the label and isPaused change although
                // no request was sent.
                setButtonPausedState(!isPaused);
            }  else if (view.getId() == R.id.cancelButton) {                                       //cancel button clicked
                 quitApplication();
            }else if(view.getId()==R.id.restartGameButton){
                restartApplication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The dialog must be started before its window can be sized, and the view exists only after
     * onCreateView, so both steps follow super.onStart(). When offline at start, state 6 is pushed
     * through the full state handler, so the panels and the pause button are updated too.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            setDialogProperties();
            initializeUI(getView());
            if (!OBBDownloaderActivity.isInternetConnected(getContext())) {
                onDownloadStateChanged(6);//set download state
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the speed, time-left, percentage and fraction texts and the bar from one progress
     * snapshot, then marks the state as 4 and checks the network type. Example: 52,428,800 of
     * 104,857,600 bytes gives 100 * 52,428,800 / 104,857,600 = 50, shown as "50%". A total of 0
     * throws an ArithmeticException, which is caught, and nothing is updated.
     */
    void onDownloadProgress(DownloadProgressInfo dpi) {
        try {
            long progressPercent = (100 * dpi.mOverallProgress) / dpi.mOverallTotal;
            final String progressText = progressPercent + "%";
            RGPluginsLog.d("OBBDownloader","onDownloadProgress called, process: "+progressText);
            float speedInKB = dpi.mCurrentSpeed;
            String speedString = getString(R.string.kilobytes_per_second, Helpers.getSpeedString(speedInKB));
            String timeRemaining = getString(R.string.time_remaining, Helpers.getTimeRemaining(dpi.mTimeRemaining));

            averageSpeedView.setText(speedString);
            timeRemainingView.setText(timeRemaining);
            progressPercentageView.setText(progressText);
            // Both values are shifted right by 8 (divided by 256) so that byte counts fit into the
            // bar's int range; the ratio is kept. Example: 104,857,600 >> 8 = 409,600 and
            // 52,428,800 >> 8 = 204,800, a half-full bar.
            progressBarView.setMax((int) (dpi.mOverallTotal >> 8));
            progressBarView.setProgress((int) (dpi.mOverallProgress >> 8));
            progressFractionView.setText(Helpers.getDownloadProgressString(dpi.mOverallProgress, dpi.mOverallTotal));
            //progress update
            setState(4);                                                                        //set download state as downloading
            setNetworkType();                                                                   //set network type

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * setState runs first, so that downloadState is current when setButtonPausedState reads it at
     * the end. The switch then chooses which panel to show, whether the bar is indeterminate, and
     * the pause flag.
     */
    void onDownloadStateChanged(final int newState) {
        try {
            setState(newState);
            boolean showDashboard = true;
            boolean showCellMessage = false;
            boolean paused;
            boolean indeterminate;

            switch (newState) {
                case IDownloaderClient.STATE_IDLE:
                    paused = false;
                    indeterminate = true;
                    break;
                // States 3 and 4 show a determinate bar with the pause text.
                case 3:
                case 4:                                                                             //downloading
                    paused = false;
                    indeterminate = false;
                    break;
                case 5:                                                                             //when downloading is completed
                    RGPluginsLog.d("OBBDownloader","DownloadComplete Called");
                    showDownloadCompleteView();
                    // Returns before the visibility and button updates below, so the completion
                    // panel set by showDownloadCompleteView is not overwritten.
                    return;
                // Each of these states keeps the dashboard visible, with a determinate bar and the
                // button set to paused.
                case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                case 12:
                case 14:
                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                case 16:
                case 18:
                case 19:
                    paused = true;
                    indeterminate = false;
                    break;
                // States 8 to 11 replace the dashboard with the cellular-approval message, whose
                // buttons allow cellular download or open Wi-Fi settings.
                case 8:
                case 9:
                case 10:
                case 11:                                                                            //ask for cellular approval
                    paused = true;
                    showDashboard = false;
                    showCellMessage = true;
                    indeterminate = false;
                    break;

                // Any other state, including 6 when offline, shows a paused button and an
                // indeterminate bar.
                default:
                    paused = true;
                    indeterminate = true;

                    break;

            }

            RGPluginsLog.d("OBBDownloader","onDownloadStateChanged->>showDownloadDashboard: "+showDashboard+
                    ", showCellMessage: "+showCellMessage);
            // Visibility is changed only when it differs from the current value, so repeated calls
            // with the same state do not touch the views.
            int newDashVis = showDashboard ? View.VISIBLE : View.GONE;
            if (downloadDashboardView != null && downloadDashboardView.getVisibility() != newDashVis) {
                downloadDashboardView.setVisibility(newDashVis);
            }
            int cellMessageVisibility=showCellMessage?View.VISIBLE:View.GONE;
            if(cellMessageView!=null && cellMessageView.getVisibility()!=cellMessageVisibility)
                cellMessageView.setVisibility(cellMessageVisibility);                               //cellular message visibility
            if (progressBarView != null)
                progressBarView.setIndeterminate(indeterminate);
            setButtonPausedState(paused);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void onServiceConnected(IDownloaderService service) {                                          //Activty or service is connected
        remoteService = service;
    }
}
