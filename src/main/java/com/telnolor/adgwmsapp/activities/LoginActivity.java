/*
 * Login screen that checks the username and password fields, uppercases the username, passes the
 * password through Decrypt.get, and calls UserApi.Login when Connectivity reports a network. After
 * login it reads the stored User on a background thread, creates a session with LoginManager, and
 * opens the dashboard if the session holds. Each resume tests the saved Host with HostApi.Test and
 * colors a status dot by the result. Five quick taps on the version label open HostActivity.
 * showProgress disables the login button, and each failing branch calls hideProgress.
 */
package com.telnolor.adgwmsapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.api.settings.HostApi;
import com.telnolor.adgwmsapp.api.settings.UserApi;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DashboardNavigator;
import com.telnolor.adgwmsapp.utils.Decrypt;
import com.telnolor.adgwmsapp.utils.LoginManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {
    /**
     * Taps needed in one run to open HostActivity. Each tap must follow the previous one within
     * ADMIN_TAP_TIMEOUT_MS.
     */
    private static final int ADMIN_TAP_THRESHOLD = 5;
    private static final long ADMIN_TAP_TIMEOUT_MS = 1500L;

    private int versionTapCount = 0;
    private long lastVersionTapTime = 0L;

    private Activity activity;
    private MaterialButton button_login;
    private TextView tvAppVersion, tvServerStatus;
    private TextInputEditText user_text, password_text;
    private CircularProgressIndicator progressBar;
    private TextInputLayout user_layout, password_layout;
    private User user;
    private View viewStatusDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Repository.setActivity(this);

        // Keeps a reference to this screen that getActivity later hands to LoginManager and
        // DashboardNavigator.
        setActivity(this);

        user_layout = findViewById(R.id.user_layout);
        password_layout = findViewById(R.id.password_layout);

        user_text = findViewById(R.id.user_text);
        password_text = findViewById(R.id.password_text);

        progressBar = findViewById(R.id.progressBar);

        button_login = findViewById(R.id.button_login);

        viewStatusDot = findViewById(R.id.viewStatusDot);
        tvServerStatus = findViewById(R.id.tvServerStatus);
        tvAppVersion = findViewById(R.id.tvAppVersion);

        if (tvAppVersion != null) {
            tvAppVersion.setText("Versión 9.7");
            tvAppVersion.setOnClickListener(v -> handleVersionTap());
        }

        if (user_text != null) {
            user_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (user_layout != null) {
                        user_layout.setError(null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (password_text != null) {
            password_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (password_layout != null) {
                        password_layout.setError(null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            password_text.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateData();
                    return true;
                }
                return false;
            });
        }

        button_login.setOnClickListener(view -> {
            validateData();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers with Repository because HostActivity registers itself in onCreate. The
        // server check also picks up a host saved there.
        Repository.setActivity(this);
        checkServerStatus();
    }

    /**
     * The gap is measured from the previous tap, not from the first one. Example: taps at 0, 1000,
     * 2000, 3000 and 4000 ms count 1 to 5 and open HostActivity. A 1600 ms gap resets the count,
     * so that tap counts as 1.
     */
    private void handleVersionTap() {
        long now = System.currentTimeMillis();
        if (now - lastVersionTapTime > ADMIN_TAP_TIMEOUT_MS) {
            versionTapCount = 0;
        }
        lastVersionTapTime = now;
        versionTapCount++;
        if (versionTapCount >= ADMIN_TAP_THRESHOLD) {
            versionTapCount = 0;
            startActivity(new Intent(this, HostActivity.class));
        }
    }

    private void checkServerStatus() {
        Host host = Host.read();
        // With no non-blank stored host, the error status is shown and no network test is made.
        if (host == null || host.local_host == null || host.local_host.trim().isEmpty()) {
            setServerStatus("#DC2626", "Sin servidor configurado");
            return;
        }
        setServerStatus("#F59E0B", "Verificando conexión...");
        HostApi.Test(host.local_host.trim(),
            () -> runOnUiThread(() -> setServerStatus("#16A34A", "Conectado al servidor")),
            () -> runOnUiThread(() -> setServerStatus("#DC2626", "Sin conexión"))
        );
    }

    private void setServerStatus(String colorHex, String message) {
        if (viewStatusDot != null) {
            viewStatusDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(colorHex)));
        }
        if (tvServerStatus != null) {
            tvServerStatus.setText(message);
        }
    }

    /**
     * Shows progress first, then checks both fields, so both error messages can appear at once.
     * Only the error branch hides the progress here.
     */
    private void validateData() {
        showProgress();

        boolean error = false;
        if (user_text.getText() == null || user_text.getText().toString().trim().isEmpty())
        {
            user_layout.setError(getString(R.string.invalid_user_message));
            error = true;
        }

        if (password_text.getText() == null || password_text.getText().toString().trim().isEmpty())
        {
            password_layout.setError(getString(R.string.invalid_pass_message));
            error = true;
        }

        if(error)
        {
            hideProgress();
        }
        else
        {
            // The username is trimmed and uppercased, and the trimmed password is passed through
            // Decrypt.get before the request.
            requestUserToApi(user_text.getText().toString().trim().toUpperCase(), Decrypt.get(password_text.getText().toString().trim()));
        }

    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void requestUserToApi(String userName, String password)
    {
        // Runs on a one-off single-thread executor. shutdown lets the task already submitted
        // finish and accepts no new tasks.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            Runnable runnableUser = this::getUserFromDatabase;
            Runnable runnableProgress = this::hideProgress;
            // UserApi.Login receives getUserFromDatabase and hideProgress as its two callbacks.
            Runnable runnableApi = () -> UserApi.Login(userName, password, runnableUser, runnableProgress);
            // hideProgress is also the second callback given to isNetworkAvailable.
            Connectivity.isNetworkAvailable(true, runnableApi, runnableProgress);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
        button_login.setEnabled(false);
    }

    private void hideProgress()
    {
        progressBar.setVisibility(View.INVISIBLE);
        button_login.setEnabled(true);
    }

    private void getUserFromDatabase() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The user is read off the main thread, and loginUser is posted to the main looper, so
            // it runs after this assignment.
            this.user = User.readUser();

            handler.post(this::loginUser);
        });
        executor.shutdown();
    }

    private void loginUser() {
        // With no stored user, only the progress is hidden here.
        if(user == null) {
            hideProgress();
            return;
        }
        // Create Login session
        LoginManager loginManager = new LoginManager(getActivity());
        loginManager.createUserLoginSession(user);

        // Hides the progress and stays on this screen when the session could not be established.
        if (!loginManager.isUserLoggedIn()) {
            hideProgress();
            return;
        }

        hideProgress();

        DashboardNavigator.openDashboard(getActivity(), true);
    }
}
