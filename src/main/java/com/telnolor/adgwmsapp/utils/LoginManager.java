/*
 * Keeps one signed-in user in a private SharedPreferences file. createUserLoginSession writes
 * every User field plus a logged-in flag, getUser rebuilds a User from the same keys, and
 * isUserLoggedIn reads the flag. When there is no session, checkLogin uses the activity from the
 * inherited getActivity() to open LoginActivity and finish the current screen; logoutUser does the
 * same after clearing the file. The preferences handle is static, so each new instance rebinds it
 * for all instances, while each instance keeps its own editor.
 */
package com.telnolor.adgwmsapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.repository.Repository;

public class LoginManager extends Repository {

    private static final String PREFER_NAME = "LoginFile";
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    /**
     * Static, so it is shared by all instances and reassigned by every constructor call; all
     * instances open the same file name, so they read the same data.
     */
    private static SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    public LoginManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    /**
     * commit writes synchronously, so isUserLoggedIn and getUser see the new values as soon as
     * this returns; each key here must match the key getUser reads.
     */
    public void createUserLoginSession(User user) {
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.putInt("UserId", user.UserId);
        editor.putString("Nickname", user.Nickname);
        editor.putString("Password", user.Password);
        editor.putString("Name", user.Name);
        editor.putString("SellerCode", user.SellerCode);
        editor.putString("PackerCode", user.PackerCode);
        editor.putString("PackerName", user.PackerName);
        editor.putString("PackerLogin", user.PackerLogin);
        editor.putString("PackerPassword", user.PackerPassword);
        editor.putInt("PriceOne", user.PriceOne);
        editor.putInt("PriceTwo", user.PriceTwo);
        editor.putInt("PriceThree", user.PriceThree);
        editor.putInt("PriceFour", user.PriceFour);
        editor.putInt("PriceDefault", user.PriceDefault);
        editor.putString("BluetoothAddress", user.BluetoothAddress);
        editor.putInt("PrinterModel", user.PrinterModel);
        editor.commit();
    }

    /**
     * The runnable runs only when the flag is set; otherwise it is dropped and the current
     * activity is replaced by LoginActivity.
     */
    public void checkLogin(Runnable runnable) {
        if (!this.isUserLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Keys never written, as after logoutUser, come back as 0 or empty strings, so a cleared
     * session yields a User with UserId 0 rather than null.
     */
    public User getUser() {
        User user = new User();
        user.UserId = sharedPreferences.getInt("UserId", 0);
        user.Nickname = sharedPreferences.getString("Nickname", "");
        user.Password = sharedPreferences.getString("Password", "");
        user.Name = sharedPreferences.getString("Name", "");
        user.SellerCode = sharedPreferences.getString("SellerCode", "");
        user.PackerCode = sharedPreferences.getString("PackerCode", "");
        user.PackerName = sharedPreferences.getString("PackerName", "");
        user.PackerLogin = sharedPreferences.getString("PackerLogin", "");
        user.PackerPassword = sharedPreferences.getString("PackerPassword", "");
        user.PriceOne = sharedPreferences.getInt("PriceOne", 0);
        user.PriceTwo = sharedPreferences.getInt("PriceTwo", 0);
        user.PriceThree = sharedPreferences.getInt("PriceThree", 0);
        user.PriceFour = sharedPreferences.getInt("PriceFour", 0);
        user.PriceDefault = sharedPreferences.getInt("PriceDefault", 0);
        user.BluetoothAddress = sharedPreferences.getString("BluetoothAddress", "");
        user.PrinterModel = sharedPreferences.getInt("PrinterModel", 0);
        return user;
    }

    public void logoutUser() {
        // Clear all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    public boolean isUserLoggedIn() {
        return sharedPreferences.getBoolean(IS_USER_LOGIN, false);
    }
}
