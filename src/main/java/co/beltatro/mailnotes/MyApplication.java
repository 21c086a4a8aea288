/*
 * Holds one OkHttpClient, created with the application object, for other classes to share.
 */
package co.beltatro.mailnotes;

import android.app.Application;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {

    private OkHttpClient okHttpClient;

    public MyApplication(){
        okHttpClient = new OkHttpClient();
    }

    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }
}
