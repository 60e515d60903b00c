/*
 * Shows the installed version with its build date, runs an update check through CheckUpdates and
 * reports the result, and shows download progress from broadcasts sent by the download worker.
 * onCreate binds the views, reads the launch extra into download, registers the progress receiver,
 * hides the result panels, and then calls setData, which starts the first check. searchUpdate runs
 * only when Connectivity reports a network. It disables the search button and shows the spinner,
 * and CheckUpdates later calls back either appAlreadyUpdated or updateFound to reveal the right
 * panel. The download flag is shared by onBackPressed and the first check, and the receiver lives
 * from onCreate until onDestroy.
 */
package com.telnolor.adgwmsapp.activities.v2.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.pelranix.autoupdate_library.DownloadWorkerNew;
import com.telnolor.adgwmsapp.BuildConfig;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.utils.CheckUpdates;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DashboardNavigator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Labels for the installed version, the result title and message, and the download progress
     * shown both as a percent and as a fraction of 100.
     */
    private TextView
            actual_version_name,
            new_update_tittle,
            new_update_message,
            progress_percent,
            progress_value;

    private MaterialButton btnSearchUpdate;

    private MaterialButton btnDownloadUpdate;
    private ProgressBar progressBarSearch;
    private ProgressBar progressBarDownload;
    /**
     * Built and registered in setDownloadProgressReceiver and unregistered in onDestroy; it
     * forwards each progress broadcast to setDownloadProgress.
     */
    private BroadcastReceiver DownloadProgressReceiver;

    /**
     * Passed to the first update check in setData and read by onBackPressed; manual searches
     * ignore it.
     */
    private boolean download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());
        actual_version_name = (TextView) this.findViewById(R.id.actual_version_name);
        new_update_tittle = (TextView) this.findViewById(R.id.new_update_tittle);
        new_update_message = (TextView) this.findViewById(R.id.new_update_message);

        progress_percent = (TextView) this.findViewById(R.id.progress_percent);
        progress_value = (TextView) this.findViewById(R.id.progress_value);
        btnSearchUpdate = (MaterialButton) this.findViewById(R.id.btnSearchUpdate);
        btnDownloadUpdate = (MaterialButton) this.findViewById(R.id.btnDownloadUpdate);
        progressBarSearch = (ProgressBar) this.findViewById(R.id.progressBarSearch);
        progressBarDownload = (ProgressBar) this.findViewById(R.id.progressBarDownload);
        btnSearchUpdate.setOnClickListener(this);
        download = false;

        // "search_update" == 1 means the update check was started automatically and blocks going back
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("search_update")) {
                // The extra is read as a String, trimmed and parsed. A missing value defaults to
                // "0", and a non-numeric value makes parseInt throw NumberFormatException.
                int ds = Integer.parseInt(extras.getString("search_update", "0").trim());
                if (ds == 1) {
                    download = true;
                } else {
                    download = false;
                }
            }
        }
        // The receiver is registered and both panels are hidden before setData starts the check,
        // so only the result callbacks reveal the panels.
        setDownloadProgressReceiver();
        hideSearchProgress();
        hideNewUpdateLayout();
        setData();
    }

    @Override
    public void onBackPressed() {
        // While download is true, the toolbar arrow and the system back key both do nothing. super
        // is never called, so leaving the screen depends only on DashboardNavigator.
        if(!download) {
            DashboardNavigator.openDashboard(this, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSearchUpdate) {
            // Manual searches always pass false, whatever flag the activity was launched with.
            searchUpdate(false);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space reserved, so the layout does not shift
     * when the spinner toggles.
     */
    private void hideSearchProgress() {
        progressBarSearch.setVisibility(View.INVISIBLE);
    }

    private void showSearchProgress() {
        progressBarSearch.setVisibility(View.VISIBLE);
    }

    private void hideNewUpdateLayout() {
        findViewById(R.id.new_update_layout).setVisibility(View.INVISIBLE);
    }

    private void showNewUpdateLayout() {
        findViewById(R.id.new_update_layout).setVisibility(View.VISIBLE);
    }

    private void hideNewUpdateDownloadLayout() {
        findViewById(R.id.new_update_download_layout).setVisibility(View.INVISIBLE);
    }

    private void showNewUpdateDownloadLayout() {
        findViewById(R.id.new_update_download_layout).setVisibility(View.VISIBLE);
    }

    private void enableSearchButton() {
        btnSearchUpdate.setEnabled(true);
    }

    private void disableSearchButton() {
        btnSearchUpdate.setEnabled(false);
    }

    private void enableDownloadButton() {
        btnDownloadUpdate.setEnabled(true);
    }

    private void disableDownloadButton() {
        btnDownloadUpdate.setEnabled(false);
    }

    private void setDownloadProgressReceiver() {
        DownloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The int extra "value" is read as the percent and defaults to 0 when the
                // broadcast lacks it.
                setDownloadProgress(intent.getIntExtra("value", 0));

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadWorkerNew.ACTION_DOWNLOAD_PROGRESS);
        registerReceiver(DownloadProgressReceiver, intentFilter);
    }

    private void setData() {
        // BuildConfig.TIMESTAMP is treated as epoch milliseconds and formatted as a yyyy-MM-dd
        // date in the default locale.
        String Fecha_update = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(BuildConfig.TIMESTAMP));
        // If the formatted date is empty, only the version name is shown; otherwise the date
        // follows the version name in parentheses.
        actual_version_name.setText(Fecha_update.matches("") ? BuildConfig.VERSION_NAME : BuildConfig.VERSION_NAME + " (" + Fecha_update + ")");
        // Runs once from onCreate, so the first check uses the flag taken from the launch extras.
        searchUpdate(download);
    }

    private void searchUpdate(boolean download) {
        Connectivity.isNetworkAvailable(true, () -> {
            //every time this button is pressed, this is disabled
            disableSearchButton();
            hideNewUpdateLayout();
            showSearchProgress();
            // CheckUpdates also gets the message label and the download button to fill in itself.
            // Both callbacks hide the spinner and re-enable the search button disabled above.
            CheckUpdates.checkForUpdates(this::appAlreadyUpdated, this::updateFound, new_update_message, btnDownloadUpdate, download);
        });
    }

    /**
     * Path taken when no newer version exists: the message is cleared and the download panel stays
     * hidden, so only the title remains.
     */
    private void appAlreadyUpdated() {
        new_update_tittle.setText(getString(R.string.app_already_updated));
        new_update_message.setText("");
        hideSearchProgress();
        showNewUpdateLayout();
        hideNewUpdateDownloadLayout();
        enableSearchButton();
    }

    /**
     * The message is left as CheckUpdates wrote it, and the progress is reset so a previous
     * download's value is not shown.
     */
    private void updateFound() {
        new_update_tittle.setText(getString(R.string.update_found_tittle));
        hideSearchProgress();
        showNewUpdateLayout();
        showNewUpdateDownloadLayout();
        enableSearchButton();
        enableDownloadButton();
        setDownloadProgress(0);
    }

    /**
     * Each view is null-checked before use. The label assumes a 0–100 scale: for example, 42 moves
     * the bar to 42 and shows "42%" and "42/100".
     */
    private void setDownloadProgress(int progress) {
        if (progressBarDownload != null)
            progressBarDownload.setProgress(progress);
        if (progress_percent != null)
            progress_percent.setText(progress + "%");

        if (progress_value != null)
            progress_value.setText(progress + "/100");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips unregistering if the receiver was never created.
        if (DownloadProgressReceiver != null) {
            unregisterReceiver(DownloadProgressReceiver);
        }
    }
}
