package com.telnolor.adgwmsapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.DashboardNavigator;
import com.telnolor.adgwmsapp.utils.LoginManager;

/**
 * Parent of every app screen except LoginActivity and HostActivity. It registers the screen as
 * Repository's current activity (every ShowDialog and progress dialog is built on it) and gives
 * the navigation and soft-keyboard helpers the screens share.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True after showKeyboard, false after hideKeyboard. The screens' keyboard buttons read it to
     * decide which of the two to call.
     */
    protected boolean showingKeyboard = false;

    private Activity activity = this;

    public BaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Repository.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen coming back to the front becomes the one dialogs attach to again.
        Repository.setActivity(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        Repository.setActivity(activity);
    }

    /**
     * Starts the given screen; with finishCurrent true this screen is closed after the start, so
     * Back does not return to it.
     */
    public void openActivity(Class<?> activityClass, boolean finishCurrent) {
        openActivity(activityClass, finishCurrent, null);
    }

    public void openActivity(Class<?> activityClass, boolean finishCurrent, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        if (finishCurrent) {
            finish();
        }
    }

    public void openDashboardActivity(boolean finishCurrent) {
        DashboardNavigator.openDashboard(this, finishCurrent);
    }

    public void showKeyboard() {
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
        showingKeyboard = true;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        showingKeyboard = false;
    }

    public void toggleKeyboard() {
        if (showingKeyboard) hideKeyboard();
        else showKeyboard();
    }

    /**
     * Clears the session and returns to LoginActivity, finishing this screen. The view is not
     * read (the menus call it with null).
     */
    public void logout(View view) {
        // LoginManager opens LoginActivity through Repository's activity, so it must be this one.
        Repository.setActivity(this);
        new LoginManager(this).logoutUser();
    }

    /**
     * Screens that register themselves as click listener override this; the default does
     * nothing.
     */
    @Override
    public void onClick(View view) {
    }
}
